package mellevex.scheduler;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;

import java.util.Properties;

public class SchedulerInterface
{
	public static void logIntoTable(IMSession is, Properties fields) {
		throw new UnsupportedOperationException("issue 9");
	}

	public static void makeLogFieldsFromOrder(IMSession is, String orderNumber, Properties fields) {
		throw new UnsupportedOperationException("issue 9");
	}

	public static void fillLogFieldsWithSimpleData(DBLayoutDataSource ds, String table, String layout, Properties fields) {
		throw new UnsupportedOperationException("issue 9");
	}
}
