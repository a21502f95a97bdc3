package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.runtime.ResultList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Given a connection's configuration, simple select, and
 * connection, build a result list with the most efficient
 * behavior.
 *
 */
public class ResultListFactory
{
    /**
     * Build a result list with the most efficient
     * behavior.
     */
    public static ResultList createResultList (Configuration config,
        final Select select, Connection conn, final ResultObjectProvider rop)
        throws SQLException
    {
        Statement statement = conn.createStatement();
        ResultSet rs = select.execute(statement);
        ResultList rl = createResultList(config, rs,
            new DefaultResultObjectProvider(statement) {
                public Object getResultObject(ResultSet set) throws Exception {
                    return rop.getResultObject(set);
                }
            });
        return rl;
    }

    /**
     * Build a result list with the most efficient
     * behavior.
     */
    public static ResultList createResultList (Configuration config,
        ResultSet rs, ResultObjectProvider rop)
        throws SQLException
    {
        ResultList rl;
        int retrieved = 0;
        int threshold = config.getDefaultFetchThreshold();

        // use a lazy result list if the result set is scroll-insensitive;
        // ie we can safely keep it open without being concerned about
        // phantoms or other concurrency issues.  A result set whose type
        // cannot be determined is treated as forward only (1003)
        try {
            if (getResultSetType(rs) == ResultSet.TYPE_SCROLL_INSENSITIVE &&
                    threshold != -1) {
                rl = new LazyResultList(rs, rop, config);
            }
            else {
                // default to JDBC1 if unknown
                rl = new JDBC1ResultList(rs, rop);
            }
        } catch (AbstractMethodError ame) {
            // default to JDBC1 if unknown
            rl = new JDBC1ResultList(rs, rop);
        }

        // realize small result lists, and the size if we're using
        // a lazy result list
        if (rl.size() <= threshold) {
            Iterator iter = rl.iterator();
            while (iter.hasNext()) {
                iter.next();
            }
            return rl;
        }

        return rl;
    }

    private static int getResultSetType(ResultSet rs)
    {
        try {
            return rs.getType();
        } catch (Throwable t) {
            return ResultSet.TYPE_FORWARD_ONLY;
        }
    }
}
