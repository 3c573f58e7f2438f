// The functions that the worklist's generated HTML calls.
var ratio = 1;

// Shows the list chosen in the list selector.
function jumpToList(page, select, listParam, extra) {
	location.href = page + '?' + listParam + select.value + (extra ? '&' + extra : '');
}

// Opens the row's study in the viewer, within the same list (PBSParam).
function openRow(id) {
	location.href = '/cases/getpbs.jsp?cGr=' + encodeURIComponent(id) + PBSParam;
}
