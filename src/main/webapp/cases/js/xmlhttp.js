// Refreshes the worklist's rows in place: each answer line is "CELLID<TAB>html".
function refreshRows() {
	if (typeof updateDataQuery == 'undefined')
		return;
	var req = new XMLHttpRequest();
	req.open('GET', 'index.jsp?cAJAX=true&cContext=' + pageContext + updateDataQuery);
	req.onload = function() {
		var lines = req.responseText.split('\n');
		for (var i = 0; i < lines.length; i++) {
			var tab = lines[i].indexOf('\t');
			var cell = tab > 0 ? document.getElementById(lines[i].substring(0, tab)) : null;
			if (cell)
				cell.innerHTML = lines[i].substring(tab + 1);
		}
	};
	req.send();
}

function startRowRefresh() {
	setInterval(refreshRows, 60000);
}
