package com.belridex.kodo.impl.jdbc.ee;

import com.belridex.kodo.impl.jdbc.JDBCConfiguration;

/**
 * Configuration interface for the EE JDBC persistence service.
 *
 */
public interface EEConfiguration
    extends JDBCConfiguration, com.belridex.kodo.ee.EEConfiguration
{
}
