package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for Oracle's schema version registry API: reads and sets the rows of the
 * SCHEMA_VERSION_REGISTRY table (MRC_NAME, COMP_ID, OWNER, VERSION, STATUS) over a JDBC connection.
 * Its DDL is stubs/schema_version_registry.sql.
 */
public class SchemaVersion {
    ////////
    // Constructor
    ////////

    /**
     * @param conn Connection to the database that holds the registry
     */
    public SchemaVersion(Connection conn) {
        m_conn = conn;
    }

    ////////
    // Namespace
    ////////

    /**
     * @param schemaName Owner of a registered schema, such as DEV_ESS
     * @return the MRC_NAME of that owner's row
     * @throws SQLException when the registry has no row for the owner
     */
    public String getMRCNamespaceForSchema(String schemaName) throws SQLException {
        return queryValue("SELECT MRC_NAME FROM SCHEMA_VERSION_REGISTRY WHERE OWNER = ?", schemaName);
    }

    /**
     * @param namespace The MRC_NAME that the other calls work in
     */
    public void setMRCNamespace(String namespace) {
        m_namespace = namespace;
    }

    ////////
    // Reads
    ////////

    /**
     * @param compID Component id, such as ESS
     * @return the component's VERSION
     * @throws SQLException when the registry has no row for the component
     */
    public String getVersionFromRegistry(String compID) throws SQLException {
        return queryValue("SELECT VERSION FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ? AND COMP_ID = ?",
                          m_namespace, compID);
    }

    /**
     * @param compID Component id, such as ESS
     * @return the component's STATUS
     * @throws SQLException when the registry has no row for the component
     */
    public String getStatusFromRegistry(String compID) throws SQLException {
        return queryValue("SELECT STATUS FROM SCHEMA_VERSION_REGISTRY WHERE MRC_NAME = ? AND COMP_ID = ?",
                          m_namespace, compID);
    }

    ////////
    // Status changes
    ////////

    /**
     * @param compID     Component id
     * @param schemaName Owner of the component's schema
     * @throws SQLException
     */
    public void setComponentUpgrading(String compID, String schemaName) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'UPGRADING' WHERE MRC_NAME = ? AND COMP_ID = ? AND OWNER = ?",
               m_namespace, compID, schemaName);
    }

    /**
     * @param compID  Component id
     * @param version The component's new version
     * @throws SQLException
     */
    public void setComponentUpgraded(String compID, String version) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'UPGRADED', VERSION = ? WHERE MRC_NAME = ? AND COMP_ID = ?",
               version, m_namespace, compID);
    }

    /**
     * @param compID Component id
     * @throws SQLException
     */
    public void setComponentValid(String compID) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'VALID' WHERE MRC_NAME = ? AND COMP_ID = ?",
               m_namespace, compID);
    }

    /**
     * @param compID Component id
     * @throws SQLException
     */
    public void setComponentInvalid(String compID) throws SQLException {
        update("UPDATE SCHEMA_VERSION_REGISTRY SET STATUS = 'INVALID' WHERE MRC_NAME = ? AND COMP_ID = ?",
               m_namespace, compID);
    }

    ////////
    // JDBC
    ////////

    /**
     * @param sql    Query of one column
     * @param params Its parameters
     * @return the value of the first row
     * @throws SQLException when there is no row
     */
    private String queryValue(String sql, String... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("No SCHEMA_VERSION_REGISTRY row for " + String.join(", ", params));
            }
            return rs.getString(1);
        }
    }

    /**
     * Runs an update and commits it.
     *
     * @param sql    Update statement
     * @param params Its parameters
     * @throws SQLException
     */
    private void update(String sql, String... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params)) {
            stmt.executeUpdate();
        }
        if (!m_conn.getAutoCommit()) {
            m_conn.commit();
        }
    }

    /**
     * @param sql    Statement
     * @param params Its parameters
     * @return the statement, prepared with its parameters
     * @throws SQLException
     */
    private PreparedStatement prepare(String sql, String... params) throws SQLException {
        PreparedStatement stmt = m_conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setString(i + 1, params[i]);
        }
        return stmt;
    }

    ////////
    // Data
    ////////

    private Connection m_conn;
    private String m_namespace = null;
}
