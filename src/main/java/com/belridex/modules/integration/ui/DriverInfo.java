package com.belridex.modules.integration.ui;

/**
 * The JDBC drivers of the databases Kodo has a dictionary for, with a
 * URL template each.  A driver is described as
 * <code>Description &lt;driver.Class&gt;</code>; a <code>&lt;NAME&gt;</code>
 * in a URL is a part the user fills in.
 */
public class DriverInfo
{
    private static final String[][] DRIVERS = {
        { "Cloudscape <COM.cloudscape.core.JDBCDriver>",
            "jdbc:cloudscape:<DATABASE>" },
        { "DB2 <COM.ibm.db2.jdbc.app.DB2Driver>",
            "jdbc:db2:<DATABASE>" },
        { "HSQLDB <org.hsqldb.jdbcDriver>",
            "jdbc:hsqldb:<DATABASE>" },
        { "InstantDB <org.enhydra.instantdb.jdbc.idbDriver>",
            "jdbc:idb:<PROPERTIES_FILE>" },
        { "InterBase <interbase.interclient.Driver>",
            "jdbc:interbase://<HOST>/<DATABASE_FILE>" },
        { "SQL Server <com.microsoft.jdbc.sqlserver.SQLServerDriver>",
            "jdbc:microsoft:sqlserver://<HOST>:1433" },
        { "MySQL <com.mysql.jdbc.Driver>",
            "jdbc:mysql://<HOST>/<DATABASE>" },
        { "Oracle <oracle.jdbc.driver.OracleDriver>",
            "jdbc:oracle:thin:@<HOST>:1521:<SID>" },
        { "PointBase <com.pointbase.jdbc.jdbcUniversalDriver>",
            "jdbc:pointbase:<DATABASE>" },
        { "PostgreSQL <org.postgresql.Driver>",
            "jdbc:postgresql://<HOST>/<DATABASE>" },
        { "Sybase <com.sybase.jdbc2.jdbc.SybDriver>",
            "jdbc:sybase:Tds:<HOST>:<PORT>/<DATABASE>" },
        { "WebLogic SQL Server <weblogic.jdbc.mssqlserver4.Driver>",
            "jdbc:weblogic:mssqlserver4:<DATABASE>@<HOST>:1433" },
        { "JSQLConnect SQL Server <com.jnetdirect.jsql.JSQLDriver>",
            "jdbc:JSQLConnect://<HOST>/database=<DATABASE>" },
    };

    /**
     * Return the driver descriptions.
     */
    public static Object[] getDriverList()
    {
        return getColumn(0);
    }

    /**
     * Return the URL templates.
     */
    public static Object[] getURLList()
    {
        return getColumn(1);
    }

    /**
     * Return the URL template of the given driver description, or null
     * if it is not one of the known drivers.
     */
    public static String getUrl(Object driver)
    {
        for (int i = 0; i < DRIVERS.length; i++)
            if (DRIVERS[i][0].equals(driver))
                return DRIVERS[i][1];
        return null;
    }

    private static Object[] getColumn(int col)
    {
        Object[] list = new Object[DRIVERS.length];
        for (int i = 0; i < DRIVERS.length; i++)
            list[i] = DRIVERS[i][col];
        return list;
    }
}
