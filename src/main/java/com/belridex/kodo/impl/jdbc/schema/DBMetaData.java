/*
 * Takes a one-time snapshot of a JDBC DatabaseMetaData into public final fields, so later reads
 * never go back to the driver. The constructor first tests whether the driver answers
 * getConnection to set a version number. It then fills each remaining field through one of the
 * three invoke overloads, each of which looks the method up by name, calls it reflectively and
 * falls back to a default when anything goes wrong. toString renders the captured values as
 * aligned name=value lines, using pad to line up the values. The fields never change once the
 * constructor returns, so an instance can be read freely after that.
 */
package com.belridex.kodo.impl.jdbc.schema;

import java.sql.DatabaseMetaData;

/**
 * This class performs a 'cached' query against a JDBC driver for
 * the various metadata about a driver's capabilities.
 */

public class DBMetaData
{
    /**
     * Holds 2 when dmd.getConnection() returned without throwing and 1 when it threw anything; no
     * other value is ever stored, and toString does not print it.
     */
    public final int jdbcVersion;

    /**
     * Each boolean field holds false when its driver call failed, so false means either the driver
     * answered no or the question could not be asked.
     */
    public final boolean allProceduresAreCallable;
    public final boolean allTablesAreSelectable;
    public final boolean dataDefinitionCausesTransactionCommit;
    public final boolean dataDefinitionIgnoredInTransactions;
    public final boolean doesMaxRowSizeIncludeBlobs;
    /**
     * Each String field holds the empty string when its driver call failed; if the driver itself
     * returns null, null is stored, since casting null to String succeeds.
     */
    public final String catalogSeparator;
    public final String catalogTerm;
    public final String databaseProductName;
    public final String databaseProductVersion;
    /**
     * Each int field holds -1 when its driver call failed, which keeps that case apart from 0, a
     * value JDBC drivers commonly report for "no limit or unknown" on the max* properties.
     */
    public final int defaultTransactionIsolation;
    public final int driverMajorVersion;
    public final int driverMinorVersion;
    public final String driverName;
    public final String driverVersion;
    public final String extraNameCharacters;
    public final String identifierQuoteString;
    public final int maxBinaryLiteralLength;
    public final int maxCatalogNameLength;
    public final int maxCharLiteralLength;
    public final int maxColumnNameLength;
    public final int maxColumnsInGroupBy;
    public final int maxColumnsInIndex;
    public final int maxColumnsInOrderBy;
    public final int maxColumnsInSelect;
    public final int maxColumnsInTable;
    public final int maxConnections;
    public final int maxCursorNameLength;
    public final int maxIndexLength;
    public final int maxProcedureNameLength;
    public final int maxRowSize;
    public final int maxSchemaNameLength;
    public final int maxStatementLength;
    public final int maxStatements;
    public final int maxTableNameLength;
    public final int maxTablesInSelect;
    public final int maxUserNameLength;
    public final String numericFunctions;
    public final String procedureTerm;
    public final String schemaTerm;
    public final String searchStringEscape;
    public final String sqLKeywords;
    public final String stringFunctions;
    public final String systemFunctions;
    public final String timeDateFunctions;
    public final String url;
    public final String userName;
    public final boolean isCatalogAtStart;
    public final boolean isReadOnly;
    public final boolean nullPlusNonNullIsNull;
    public final boolean nullsAreSortedAtEnd;
    public final boolean nullsAreSortedAtStart;
    public final boolean nullsAreSortedHigh;
    public final boolean nullsAreSortedLow;
    public final boolean storesLowerCaseIdentifiers;
    public final boolean storesLowerCaseQuotedIdentifiers;
    public final boolean storesMixedCaseIdentifiers;
    public final boolean storesMixedCaseQuotedIdentifiers;
    public final boolean storesUpperCaseIdentifiers;
    public final boolean storesUpperCaseQuotedIdentifiers;
    public final boolean supportsAlterTableWithAddColumn;
    public final boolean supportsAlterTableWithDropColumn;
    public final boolean supportsANSI92EntryLevelSQL;
    public final boolean supportsANSI92FullSQL;
    public final boolean supportsANSI92IntermediateSQL;
    public final boolean supportsBatchUpdates;
    public final boolean supportsCatalogsInDataManipulation;
    public final boolean supportsCatalogsInIndexDefinitions;
    public final boolean supportsCatalogsInPrivilegeDefinitions;
    public final boolean supportsCatalogsInProcedureCalls;
    public final boolean supportsCatalogsInTableDefinitions;
    public final boolean supportsColumnAliasing;
    public final boolean supportsConvert;
    public final boolean supportsCoreSQLGrammar;
    public final boolean supportsCorrelatedSubqueries;
    public final boolean supportsDataDefinitionAndDataManipulationTransactions;
    public final boolean supportsDataManipulationTransactionsOnly;
    public final boolean supportsDifferentTableCorrelationNames;
    public final boolean supportsExpressionsInOrderBy;
    public final boolean supportsExtendedSQLGrammar;
    public final boolean supportsFullOuterJoins;
    public final boolean supportsGroupBy;
    public final boolean supportsGroupByBeyondSelect;
    public final boolean supportsGroupByUnrelated;
    public final boolean supportsIntegrityEnhancementFacility;
    public final boolean supportsLikeEscapeClause;
    public final boolean supportsLimitedOuterJoins;
    public final boolean supportsMinimumSQLGrammar;
    public final boolean supportsMixedCaseIdentifiers;
    public final boolean supportsMixedCaseQuotedIdentifiers;
    public final boolean supportsMultipleResultSets;
    public final boolean supportsMultipleTransactions;
    public final boolean supportsNonNullableColumns;
	public final boolean supportsOpenCursorsAcrossCommit;
	public final boolean supportsOpenCursorsAcrossRollback;
    public final boolean supportsOpenStatementsAcrossCommit;
    public final boolean supportsOpenStatementsAcrossRollback;
    public final boolean supportsOrderByUnrelated;
    public final boolean supportsOuterJoins;
    public final boolean supportsPositionedDelete;
    public final boolean supportsPositionedUpdate;
    public final boolean supportsSchemasInDataManipulation;
    public final boolean supportsSchemasInIndexDefinitions;
    public final boolean supportsSchemasInPrivilegeDefinitions;
    public final boolean supportsSchemasInProcedureCalls;
    public final boolean supportsSchemasInTableDefinitions;
    public final boolean supportsSelectForUpdate;
    public final boolean supportsStoredProcedures;
    public final boolean supportsSubqueriesInComparisons;
    public final boolean supportsSubqueriesInExists;
    public final boolean supportsSubqueriesInIns;
    public final boolean supportsSubqueriesInQuantifieds;
    public final boolean supportsTableCorrelationNames;
    public final boolean supportsTransactions;
    public final boolean supportsUnion;
    public final boolean supportsUnionAll;
    public final boolean usesLocalFilePerTable;
    public final boolean usesLocalFiles;

    /**
     * Initialize the data with calls to <code>dmd</code>.      
     */
    public DBMetaData(DatabaseMetaData dmd)
    {
        // The -1 never survives: both the try and the catch branch below overwrite it before it is
        // copied into the field.
        int version = -1;

        // The probe sets version 2 if the call succeeds and 1 if it fails; catching Throwable
        // matters because a driver class without the method fails with AbstractMethodError, which
        // is an Error rather than an Exception, and an SQLException from the call lands in version
        // 1 as well.
        try {
            // Only whether this call throws is used; the Connection it returns is discarded.
            dmd.getConnection();
            version = 2;
        } catch (Throwable t) {
            version = 1;
        }
        // Copied from a local because a final field must be assigned exactly once, and assigning
        // it directly in both the try and the catch branch would not compile.
        jdbcVersion = version;
        
        // The overload is picked by the type of the default argument: "" selects the String
        // version, -1 the int version and false the boolean version. Passing a default of the
        // wrong type would call a version that casts the result to the wrong class and always
        // yields that default. Each call stands alone, so a failure in one leaves the others
        // unaffected.
        catalogSeparator = invoke(dmd, "getCatalogSeparator", "");
        catalogTerm = invoke(dmd, "getCatalogTerm", "");
        databaseProductName = invoke(dmd, "getDatabaseProductName", "");
        databaseProductVersion = invoke(dmd, "getDatabaseProductVersion", "");
        driverName = invoke(dmd, "getDriverName", "");
        driverVersion = invoke(dmd, "getDriverVersion", "");
        extraNameCharacters = invoke(dmd, "getExtraNameCharacters", "");
        identifierQuoteString = invoke(dmd, "getIdentifierQuoteString", "");
        numericFunctions = invoke(dmd, "getNumericFunctions", "");
        procedureTerm = invoke(dmd, "getProcedureTerm", "");
        schemaTerm = invoke(dmd, "getSchemaTerm", "");
        searchStringEscape = invoke(dmd, "getSearchStringEscape", "");
        // The field name sqLKeywords is spelled as it stands; the method string is what decides
        // the lookup, so renaming the field changes only the label side, not what is asked of the
        // driver.
        sqLKeywords = invoke(dmd, "getSQLKeywords", "");
        stringFunctions = invoke(dmd, "getStringFunctions", "");
        systemFunctions = invoke(dmd, "getSystemFunctions", "");
        timeDateFunctions = invoke(dmd, "getTimeDateFunctions", "");
        url = invoke(dmd, "getURL", "");
        userName = invoke(dmd, "getUserName", "");
        // From here on the int properties use -1 as the fallback, so a caller comparing against a
        // limit has to treat -1 as "not known" before using it as a bound.
        defaultTransactionIsolation = invoke(dmd, "getDefaultTransactionIsolation", -1);
        driverMajorVersion = invoke(dmd, "getDriverMajorVersion", -1);
        driverMinorVersion = invoke(dmd, "getDriverMinorVersion", -1);
        maxBinaryLiteralLength = invoke(dmd, "getMaxBinaryLiteralLength", -1);
        maxCatalogNameLength = invoke(dmd, "getMaxCatalogNameLength", -1);
        maxCharLiteralLength = invoke(dmd, "getMaxCharLiteralLength", -1);
        maxColumnNameLength = invoke(dmd, "getMaxColumnNameLength", -1);
        maxColumnsInGroupBy = invoke(dmd, "getMaxColumnsInGroupBy", -1);
        maxColumnsInIndex = invoke(dmd, "getMaxColumnsInIndex", -1);
        maxColumnsInOrderBy = invoke(dmd, "getMaxColumnsInOrderBy", -1);
        maxColumnsInSelect = invoke(dmd, "getMaxColumnsInSelect", -1);
        maxColumnsInTable = invoke(dmd, "getMaxColumnsInTable", -1);
        maxConnections = invoke(dmd, "getMaxConnections", -1);
        maxCursorNameLength = invoke(dmd, "getMaxCursorNameLength", -1);
        maxIndexLength = invoke(dmd, "getMaxIndexLength", -1);
        maxProcedureNameLength = invoke(dmd, "getMaxProcedureNameLength", -1);
        maxRowSize = invoke(dmd, "getMaxRowSize", -1);
        maxSchemaNameLength = invoke(dmd, "getMaxSchemaNameLength", -1);
        maxStatementLength = invoke(dmd, "getMaxStatementLength", -1);
        maxStatements = invoke(dmd, "getMaxStatements", -1);
        maxTableNameLength = invoke(dmd, "getMaxTableNameLength", -1);
        maxTablesInSelect = invoke(dmd, "getMaxTablesInSelect", -1);
        maxUserNameLength = invoke(dmd, "getMaxUserNameLength", -1);
        // From here on the boolean properties fall back to false, so any feature the driver cannot
        // be asked about is reported as unsupported.
        isCatalogAtStart = invoke(dmd, "isCatalogAtStart", false);
        isReadOnly = invoke(dmd, "isReadOnly", false);
        nullPlusNonNullIsNull = invoke(dmd, "nullPlusNonNullIsNull", false);
        nullsAreSortedAtEnd = invoke(dmd, "nullsAreSortedAtEnd", false);
        nullsAreSortedAtStart = invoke(dmd, "nullsAreSortedAtStart", false);
        nullsAreSortedHigh = invoke(dmd, "nullsAreSortedHigh", false);
        nullsAreSortedLow = invoke(dmd, "nullsAreSortedLow", false);
        storesLowerCaseIdentifiers = invoke(dmd, "storesLowerCaseIdentifiers", false);
        storesLowerCaseQuotedIdentifiers = invoke(dmd, "storesLowerCaseQuotedIdentifiers", false);
        storesMixedCaseIdentifiers = invoke(dmd, "storesMixedCaseIdentifiers", false);
        storesMixedCaseQuotedIdentifiers = invoke(dmd, "storesMixedCaseQuotedIdentifiers", false);
        storesUpperCaseIdentifiers = invoke(dmd, "storesUpperCaseIdentifiers", false);
        storesUpperCaseQuotedIdentifiers = invoke(dmd, "storesUpperCaseQuotedIdentifiers", false);
        supportsAlterTableWithAddColumn = invoke(dmd, "supportsAlterTableWithAddColumn", false);
        supportsAlterTableWithDropColumn = invoke(dmd, "supportsAlterTableWithDropColumn", false);
        supportsANSI92EntryLevelSQL = invoke(dmd, "supportsANSI92EntryLevelSQL", false);
        supportsANSI92FullSQL = invoke(dmd, "supportsANSI92FullSQL", false);
        supportsANSI92IntermediateSQL = invoke(dmd, "supportsANSI92IntermediateSQL", false);
        supportsBatchUpdates = invoke(dmd, "supportsBatchUpdates", false);
        supportsCatalogsInDataManipulation = invoke(dmd, "supportsCatalogsInDataManipulation", false);
        supportsCatalogsInIndexDefinitions = invoke(dmd, "supportsCatalogsInIndexDefinitions", false);
        supportsCatalogsInPrivilegeDefinitions = invoke(dmd, "supportsCatalogsInPrivilegeDefinitions", false);
        supportsCatalogsInProcedureCalls = invoke(dmd, "supportsCatalogsInProcedureCalls", false);
        supportsCatalogsInTableDefinitions = invoke(dmd, "supportsCatalogsInTableDefinitions", false);
        supportsColumnAliasing = invoke(dmd, "supportsColumnAliasing", false);
        supportsConvert = invoke(dmd, "supportsConvert", false);
        supportsCoreSQLGrammar = invoke(dmd, "supportsCoreSQLGrammar", false);
        supportsCorrelatedSubqueries = invoke(dmd, "supportsCorrelatedSubqueries", false);
        supportsDataDefinitionAndDataManipulationTransactions = invoke(dmd, "supportsDataDefinitionAndDataManipulationTransactions", false);
        supportsDataManipulationTransactionsOnly = invoke(dmd, "supportsDataManipulationTransactionsOnly", false);
        supportsDifferentTableCorrelationNames = invoke(dmd, "supportsDifferentTableCorrelationNames", false);
        supportsExpressionsInOrderBy = invoke(dmd, "supportsExpressionsInOrderBy", false);
        supportsExtendedSQLGrammar = invoke(dmd, "supportsExtendedSQLGrammar", false);
        supportsFullOuterJoins = invoke(dmd, "supportsFullOuterJoins", false);
        supportsGroupBy = invoke(dmd, "supportsGroupBy", false);
        supportsGroupByBeyondSelect = invoke(dmd, "supportsGroupByBeyondSelect", false);
        supportsGroupByUnrelated = invoke(dmd, "supportsGroupByUnrelated", false);
        supportsIntegrityEnhancementFacility = invoke(dmd, "supportsIntegrityEnhancementFacility", false);
        supportsLikeEscapeClause = invoke(dmd, "supportsLikeEscapeClause", false);
        supportsLimitedOuterJoins = invoke(dmd, "supportsLimitedOuterJoins", false);
        supportsMinimumSQLGrammar = invoke(dmd, "supportsMinimumSQLGrammar", false);
        supportsMixedCaseIdentifiers = invoke(dmd, "supportsMixedCaseIdentifiers", false);
        supportsMixedCaseQuotedIdentifiers = invoke(dmd, "supportsMixedCaseQuotedIdentifiers", false);
        supportsMultipleResultSets = invoke(dmd, "supportsMultipleResultSets", false);
        supportsMultipleTransactions = invoke(dmd, "supportsMultipleTransactions", false);
        supportsNonNullableColumns = invoke(dmd, "supportsNonNullableColumns", false);
        supportsOpenCursorsAcrossCommit = invoke(dmd, "supportsOpenCursorsAcrossCommit", false);
        supportsOpenCursorsAcrossRollback = invoke(dmd, "supportsOpenCursorsAcrossRollback", false);
        supportsOpenStatementsAcrossCommit = invoke(dmd, "supportsOpenStatementsAcrossCommit", false);
        supportsOpenStatementsAcrossRollback = invoke(dmd, "supportsOpenStatementsAcrossRollback", false);
        supportsOrderByUnrelated = invoke(dmd, "supportsOrderByUnrelated", false);
        supportsOuterJoins = invoke(dmd, "supportsOuterJoins", false);
        supportsPositionedDelete = invoke(dmd, "supportsPositionedDelete", false);
        supportsPositionedUpdate = invoke(dmd, "supportsPositionedUpdate", false);
        supportsSchemasInDataManipulation = invoke(dmd, "supportsSchemasInDataManipulation", false);
        supportsSchemasInIndexDefinitions = invoke(dmd, "supportsSchemasInIndexDefinitions", false);
        supportsSchemasInPrivilegeDefinitions = invoke(dmd, "supportsSchemasInPrivilegeDefinitions", false);
        supportsSchemasInProcedureCalls = invoke(dmd, "supportsSchemasInProcedureCalls", false);
        supportsSchemasInTableDefinitions = invoke(dmd, "supportsSchemasInTableDefinitions", false);
        supportsSelectForUpdate = invoke(dmd, "supportsSelectForUpdate", false);
        supportsStoredProcedures = invoke(dmd, "supportsStoredProcedures", false);
        supportsSubqueriesInComparisons = invoke(dmd, "supportsSubqueriesInComparisons", false);
        supportsSubqueriesInExists = invoke(dmd, "supportsSubqueriesInExists", false);
        supportsSubqueriesInIns = invoke(dmd, "supportsSubqueriesInIns", false);
        supportsSubqueriesInQuantifieds = invoke(dmd, "supportsSubqueriesInQuantifieds", false);
        supportsTableCorrelationNames = invoke(dmd, "supportsTableCorrelationNames", false);
        supportsTransactions = invoke(dmd, "supportsTransactions", false);
        supportsUnion = invoke(dmd, "supportsUnion", false);
        supportsUnionAll = invoke(dmd, "supportsUnionAll", false);
        usesLocalFilePerTable = invoke(dmd, "usesLocalFilePerTable", false);
        usesLocalFiles = invoke(dmd, "usesLocalFiles", false);

        allProceduresAreCallable = invoke(dmd, "allProceduresAreCallable", false);
        allTablesAreSelectable = invoke(dmd, "allTablesAreSelectable", false);
        dataDefinitionCausesTransactionCommit = invoke(dmd, "dataDefinitionCausesTransactionCommit", false);
        dataDefinitionIgnoredInTransactions = invoke(dmd, "dataDefinitionIgnoredInTransactions", false);
        doesMaxRowSizeIncludeBlobs = invoke(dmd, "doesMaxRowSizeIncludeBlobs", false);
    }

    /**
     * Builds one multi-line report by concatenating a padded label, the field value and a line
     * separator per entry. Ints and booleans are converted by string concatenation, and a null
     * String field prints as "null". The final "" only closes the chain of + operators after the
     * last separator.
     */
    public String toString()
    {
        // Uses the platform line separator, so the report splits into lines the way the running
        // system expects, for example "\n" on Unix-like systems and "\r\n" on Windows.
        String lineSep = System.getProperty("line.separator");
        
        return pad("catalogSeparator=") + catalogSeparator+lineSep+
            pad("catalogTerm=") + catalogTerm+lineSep+
            pad("databaseProductName=") + databaseProductName+lineSep+
            pad("databaseProductVersion=") + databaseProductVersion+lineSep+
            pad("driverName=") + driverName+lineSep+
            pad("driverVersion=") + driverVersion+lineSep+
            pad("extraNameCharacters=") + extraNameCharacters+lineSep+
            pad("identifierQuoteString=") + identifierQuoteString+lineSep+
            pad("numericFunctions=") + numericFunctions+lineSep+
            pad("procedureTerm=") + procedureTerm+lineSep+
            pad("schemaTerm=") + schemaTerm+lineSep+
            pad("searchStringEscape=") + searchStringEscape+lineSep+
            pad("sqLKeywords=") + sqLKeywords+lineSep+
            pad("stringFunctions=") + stringFunctions+lineSep+
            pad("systemFunctions=") + systemFunctions+lineSep+
            pad("timeDateFunctions=") + timeDateFunctions+lineSep+
            pad("url=") + url+lineSep+
            pad("userName=") + userName+lineSep+
            
            pad("defaultTransactionIsolation=") + defaultTransactionIsolation+lineSep+
            pad("driverMajorVersion=") + driverMajorVersion+lineSep+
            pad("driverMinorVersion=") + driverMinorVersion+lineSep+
            pad("maxBinaryLiteralLength=") + maxBinaryLiteralLength+lineSep+
            pad("maxCatalogNameLength=") + maxCatalogNameLength+lineSep+
            pad("maxCharLiteralLength=") + maxCharLiteralLength+lineSep+
            pad("maxColumnNameLength=") + maxColumnNameLength+lineSep+
            pad("maxColumnsInGroupBy=") + maxColumnsInGroupBy+lineSep+
            pad("maxColumnsInIndex=") + maxColumnsInIndex+lineSep+
            pad("maxColumnsInOrderBy=") + maxColumnsInOrderBy+lineSep+
            pad("maxColumnsInSelect=") + maxColumnsInSelect+lineSep+
            pad("maxColumnsInTable=") + maxColumnsInTable+lineSep+
            pad("maxConnections=") + maxConnections+lineSep+
            pad("maxCursorNameLength=") + maxCursorNameLength+lineSep+
            pad("maxIndexLength=") + maxIndexLength+lineSep+
            pad("maxProcedureNameLength=") + maxProcedureNameLength+lineSep+
            pad("maxRowSize=") + maxRowSize+lineSep+
            pad("maxSchemaNameLength=") + maxSchemaNameLength+lineSep+
            pad("maxStatementLength=") + maxStatementLength+lineSep+
            pad("maxStatements=") + maxStatements+lineSep+
            pad("maxTableNameLength=") + maxTableNameLength+lineSep+
            pad("maxTablesInSelect=") + maxTablesInSelect+lineSep+
            pad("maxUserNameLength=") + maxUserNameLength+lineSep+
            
            pad("isCatalogAtStart=") + isCatalogAtStart+lineSep+            
            pad("isReadOnly=") + isReadOnly+lineSep+            
            pad("nullPlusNonNullIsNull=") + nullPlusNonNullIsNull+lineSep+            
            pad("nullsAreSortedAtEnd=") + nullsAreSortedAtEnd+lineSep+            
            pad("nullsAreSortedAtStart=") + nullsAreSortedAtStart+lineSep+            
            pad("nullsAreSortedHigh=") + nullsAreSortedHigh+lineSep+            
            pad("nullsAreSortedLow=") + nullsAreSortedLow+lineSep+            
            pad("storesLowerCaseIdentifiers=") + storesLowerCaseIdentifiers+lineSep+            
            pad("storesLowerCaseQuotedIdentifiers=") + storesLowerCaseQuotedIdentifiers+lineSep+            
            pad("storesMixedCaseIdentifiers=") + storesMixedCaseIdentifiers+lineSep+            
            pad("storesMixedCaseQuotedIdentifiers=") + storesMixedCaseQuotedIdentifiers+lineSep+            
            pad("storesUpperCaseIdentifiers=") + storesUpperCaseIdentifiers+lineSep+            
            pad("storesUpperCaseQuotedIdentifiers=") + storesUpperCaseQuotedIdentifiers+lineSep+            
            pad("supportsAlterTableWithAddColumn=") + supportsAlterTableWithAddColumn+lineSep+            
            pad("supportsAlterTableWithDropColumn=") + supportsAlterTableWithDropColumn+lineSep+            
            pad("supportsANSI92EntryLevelSQL=") + supportsANSI92EntryLevelSQL+lineSep+            
            pad("supportsANSI92FullSQL=") + supportsANSI92FullSQL+lineSep+            
            pad("supportsANSI92IntermediateSQL=") + supportsANSI92IntermediateSQL+lineSep+            
            pad("supportsBatchUpdates=") + supportsBatchUpdates+lineSep+            
            pad("supportsCatalogsInDataManipulation=") + supportsCatalogsInDataManipulation+lineSep+            
            pad("supportsCatalogsInIndexDefinitions=") + supportsCatalogsInIndexDefinitions+lineSep+            
            pad("supportsCatalogsInPrivilegeDefinitions=") + supportsCatalogsInPrivilegeDefinitions+lineSep+            
            pad("supportsCatalogsInProcedureCalls=") + supportsCatalogsInProcedureCalls+lineSep+            
            pad("supportsCatalogsInTableDefinitions=") + supportsCatalogsInTableDefinitions+lineSep+            
            pad("supportsColumnAliasing=") + supportsColumnAliasing+lineSep+            
            pad("supportsConvert=") + supportsConvert+lineSep+            
            pad("supportsCoreSQLGrammar=") + supportsCoreSQLGrammar+lineSep+            
            pad("supportsCorrelatedSubqueries=") + supportsCorrelatedSubqueries+lineSep+            
            pad("supportsDataDefinitionAndDataManipulationTransactions=") + supportsDataDefinitionAndDataManipulationTransactions+lineSep+            
            pad("supportsDataManipulationTransactionsOnly=") + supportsDataManipulationTransactionsOnly+lineSep+            
            pad("supportsDifferentTableCorrelationNames=") + supportsDifferentTableCorrelationNames+lineSep+            
            pad("supportsExpressionsInOrderBy=") + supportsExpressionsInOrderBy+lineSep+            
            pad("supportsExtendedSQLGrammar=") + supportsExtendedSQLGrammar+lineSep+            
            pad("supportsFullOuterJoins=") + supportsFullOuterJoins+lineSep+            
            pad("supportsGroupBy=") + supportsGroupBy+lineSep+            
            pad("supportsGroupByBeyondSelect=") + supportsGroupByBeyondSelect+lineSep+            
            pad("supportsGroupByUnrelated=") + supportsGroupByUnrelated+lineSep+            
            pad("supportsIntegrityEnhancementFacility=") + supportsIntegrityEnhancementFacility+lineSep+            
            pad("supportsLikeEscapeClause=") + supportsLikeEscapeClause+lineSep+            
            pad("supportsLimitedOuterJoins=") + supportsLimitedOuterJoins+lineSep+            
            pad("supportsMinimumSQLGrammar=") + supportsMinimumSQLGrammar+lineSep+            
            pad("supportsMixedCaseIdentifiers=") + supportsMixedCaseIdentifiers+lineSep+            
            pad("supportsMixedCaseQuotedIdentifiers=") + supportsMixedCaseQuotedIdentifiers+lineSep+            
            pad("supportsMultipleResultSets=") + supportsMultipleResultSets+lineSep+            
            pad("supportsMultipleTransactions=") + supportsMultipleTransactions+lineSep+            
            pad("supportsNonNullableColumns=") + supportsNonNullableColumns+lineSep+            
            pad("supportsOpenCursorsAcrossCommit=") + supportsOpenCursorsAcrossCommit+lineSep+            
            pad("supportsOpenCursorsAcrossRollback=") + supportsOpenCursorsAcrossRollback+lineSep+            
            pad("supportsOpenStatementsAcrossCommit=") + supportsOpenStatementsAcrossCommit+lineSep+            
            pad("supportsOpenStatementsAcrossRollback=") + supportsOpenStatementsAcrossRollback+lineSep+            
            pad("supportsOrderByUnrelated=") + supportsOrderByUnrelated+lineSep+            
            pad("supportsOuterJoins=") + supportsOuterJoins+lineSep+            
            pad("supportsPositionedDelete=") + supportsPositionedDelete+lineSep+            
            pad("supportsPositionedUpdate=") + supportsPositionedUpdate+lineSep+            
            pad("supportsSchemasInDataManipulation=") + supportsSchemasInDataManipulation+lineSep+            
            pad("supportsSchemasInIndexDefinitions=") + supportsSchemasInIndexDefinitions+lineSep+            
            pad("supportsSchemasInPrivilegeDefinitions=") + supportsSchemasInPrivilegeDefinitions+lineSep+            
            pad("supportsSchemasInProcedureCalls=") + supportsSchemasInProcedureCalls+lineSep+            
            pad("supportsSchemasInTableDefinitions=") + supportsSchemasInTableDefinitions+lineSep+            
            pad("supportsSelectForUpdate=") + supportsSelectForUpdate+lineSep+            
            pad("supportsStoredProcedures=") + supportsStoredProcedures+lineSep+            
            pad("supportsSubqueriesInComparisons=") + supportsSubqueriesInComparisons+lineSep+            
            pad("supportsSubqueriesInExists=") + supportsSubqueriesInExists+lineSep+            
            pad("supportsSubqueriesInIns=") + supportsSubqueriesInIns+lineSep+            
            pad("supportsSubqueriesInQuantifieds=") + supportsSubqueriesInQuantifieds+lineSep+            
            pad("supportsTableCorrelationNames=") + supportsTableCorrelationNames+lineSep+            
            pad("supportsTransactions=") + supportsTransactions+lineSep+            
            pad("supportsUnion=") + supportsUnion+lineSep+            
            pad("supportsUnionAll=") + supportsUnionAll+lineSep+            
            pad("usesLocalFilePerTable=") + usesLocalFilePerTable+lineSep+            
            pad("usesLocalFiles=") + usesLocalFiles+lineSep+

            pad("allProceduresAreCallable=") + allProceduresAreCallable+lineSep+            
            pad("allTablesAreSelectable=") + allTablesAreSelectable+lineSep+            
            pad("dataDefinitionCausesTransactionCommit=") + dataDefinitionCausesTransactionCommit+lineSep+            
            pad("dataDefinitionIgnoredInTransactions=") + dataDefinitionIgnoredInTransactions+lineSep+            
            pad("doesMaxRowSizeIncludeBlobs=") + doesMaxRowSizeIncludeBlobs+lineSep+

            "";
    }

    /**
     * Right-pads str with spaces to 54 characters so values line up in one column; a longer string
     * comes back unchanged. Example: "url=" is 4 characters and gets 50 spaces, while
     * "supportsDataDefinitionAndDataManipulationTransactions=" is exactly 54 characters, gets
     * none, and so its value starts right after the "=".
     */
    private String pad(String str)
    {
        // The buffer starts with str, so only spaces are ever appended after it and the original
        // text is kept as is.
        StringBuffer sb = new StringBuffer(str);

        // Appends one space at a time until the length reaches 54; for an input already at or past
        // 54 the body never runs.
        while (sb.length() < 54) {
            sb.append(" ");
        }

        // Converts the buffer to the String that toString concatenates with the value.
        return sb.toString();
    }
    
    /**
     * Looks up a public no-argument method named method on the runtime class of dmd and calls it
     * on dmd. The String overload is the one the constructor reaches with an empty-string default.
     * Any failure yields def: no such method, refused reflective access, an exception thrown by
     * the driver (wrapped in InvocationTargetException), or a result that is not a String. A null
     * result is returned as null, not replaced by def.
     */
    public String invoke(DatabaseMetaData dmd, String method, 
        String def)
    {
        // The lookup and the call share one try, so a failure in either produces the same
        // fallback.
        try {
            // getMethod(method) with no parameter types finds only the zero-argument form, which
            // matches every property this class reads.
            return (String)dmd.getClass().getMethod(method).invoke(dmd);
        } catch (Throwable t) {
            // Catching Throwable also absorbs Errors such as AbstractMethodError, so one missing
            // driver method cannot stop construction.
            return def;
        }
    }

    /**
     * Same lookup-and-call as the String overload, but the result is cast to Integer and unboxed.
     * A null result makes intValue throw NullPointerException, and a result of another type throws
     * ClassCastException; both are caught and give def, so the caller sees -1 for either case.
     */
    public int invoke(DatabaseMetaData dmd, String method, int def)
    {
        try {            
            // The reflective call returns the driver's int boxed as an Integer, which is why the
            // cast and intValue are needed.
            return ((Integer)dmd.getClass().getMethod(method).invoke(dmd))
                .intValue();
        } catch (Throwable t) {
            // Reached for any failure on the way, including lookup, access, driver exceptions and
            // the unboxing errors above.
            return def;
        }
    }

    /**
     * Boolean counterpart of the int overload: the result is cast to Boolean and unboxed, and a
     * null or non-Boolean result throws inside the try and returns def, which the constructor
     * always passes as false.
     */
    public boolean invoke(DatabaseMetaData dmd, String method, boolean def)
    {
        try {
            // getMethod is called on dmd's runtime class rather than on the DatabaseMetaData
            // interface, so it finds only what the driver class itself exposes as public.
            return ((Boolean)dmd.getClass()
                .getMethod(method).invoke(dmd)).booleanValue();
        } catch (Throwable t) {
            // Any Throwable, including the NullPointerException from unboxing a null, ends here
            // and gives def.
            return def;
        }
    }
}
