/*
 * Gathers what a table is drawn from: its params, field manager, result, top cells, properties and
 * display settings. Paging values are read straight from the params' page and page size, so
 * setTableParams must come before hasPageing, getPageSize or getPage, which otherwise fail on a
 * null params object.
 */
package mellevex.tables;

import java.util.Hashtable;

/**
 * Joins the parts of a table: its params, field manager, result, top cells and settings.
 */
public class TableDescriptor
{
	TableParams m_tableParams;
	FieldManager m_fieldManager;
	Result m_result;
	TableProperties m_tableProperties = new TableProperties();
	TopCell[] m_topCells;
	Hashtable<String, Column> m_extraColumns;
	Column m_extFirstCol;
	String m_indexPage = "index.jsp";
	boolean m_updatable = true;
	int m_refresh = 0;
	String[] m_refreshSettings;

	/** The colour legend; none by default. */
	public HoverTable m_hoverTable;
	public String m_messageID;
	/** Extra attributes of the batch form. */
	public String formParams = "";

	public TableParams getTableParams() { return m_tableParams; }
	public void setTableParams(TableParams tp) { m_tableParams = tp; }
	public FieldManager getFieldManager() { return m_fieldManager; }
	public void setFieldManager(FieldManager fm) { m_fieldManager = fm; }
	public Result getResult() { return m_result; }
	public void setResult(Result result) { m_result = result; }
	public TableProperties getTableProperties() { return m_tableProperties; }
	public TopCell[] getTopCells() { return m_topCells; }
	public void setTopCells(TopCell[] topCells) { m_topCells = topCells; }
	public Hashtable<String, Column> getExtraColumns() { return m_extraColumns; }
	public Column getExtFirstCol() { return m_extFirstCol; }
	public String getIndexPage() { return m_indexPage; }
	public boolean isUpdatable() { return m_updatable; }
	/**
	 * A table counts as filterable only when its properties hold a "Filter" page.
	 */
	public boolean isFilterable() { return m_tableProperties.getPage("Filter") != null; }
	public boolean isSortable() { return false; }
	public int getRefresh() { return m_refresh; }
	/** Refreshes the page every refresh seconds (0: never); settings are "SECONDS=label" choices. */
	public void setRefresh(int refresh, String[] settings) { m_refresh = refresh; m_refreshSettings = settings; }
	/**
	 * Refresh choices are offered whenever settings were given, even when the refresh interval is
	 * 0.
	 */
	public boolean hasRefresh() { return m_refreshSettings != null; }
	public String[] getRefreshSettings() { return m_refreshSettings; }
	/**
	 * A page size of 0 or below turns paging off; a page size of 25 turns it on.
	 */
	public boolean hasPageing() { return m_tableParams.m_pageSize > 0; }
	public int getPageSize() { return m_tableParams.m_pageSize; }
	public int getPage() { return m_tableParams.m_page; }
}
