package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.plan.PlanStep;
import oracle.sysman.assistants.common.dbutil.SQLErrorHandler;

/**
 * Stand-in for the Upgrade Assistant's UpgradePlugin: the base of an upgrade plug-in. It reads the
 * plan step's settings, opens the database connections and, in place of the RCU's JDBC engine,
 * runs SQL scripts.
 *
 * Settings, for a component id such as ESS: oracleHome, ESS.url, ESS.dbaUser, ESS.dbaPassword,
 * ESS.schemaName, ESS.schemaPassword, ESS.edition, ESS.databaseType (Oracle or EBR), ESS.newVersion.
 */
public abstract class UpgradePlugin {
    ////////
    // Inner classes
    ////////

    /**
     * What a plug-in answers to examine and upgrade
     */
    public enum PluginStatus {
        SUCCESS,
        FAILURE,
        ALREADY_UPGRADED
    }

    ////////
    // Constructor
    ////////

    /**
     * @param step The plan step this plug-in runs in
     */
    public UpgradePlugin(PlanStep step) {
        m_step = step;
        m_logger = Logger.getLogger(getClass().getName(), getClass().getName());
    }

    ////////
    // Plug-in jobs
    ////////

    /**
     * @return whether the component may be upgraded
     */
    public abstract PluginStatus examine();

    /**
     * @return the outcome of the component's upgrade
     */
    public abstract PluginStatus upgrade();

    ////////
    // Settings
    ////////

    /**
     * @param compID Component id
     * @return the owner of the component's schema
     */
    protected String getSchemaName(String compID) {
        return getComponentSetting(compID, "schemaName");
    }

    /**
     * @param compID Component id
     * @return the schema's edition (EBR), or null when not set
     */
    protected String getEdition(String compID) {
        return getComponentSetting(compID, "edition");
    }

    /**
     * @param compID Component id
     * @return the schema's database type: Oracle or EBR
     */
    protected String getDatabaseType(String compID) {
        return getComponentSetting(compID, "databaseType");
    }

    /**
     * @param compID Component id
     * @return the version to upgrade to, or null when not set
     */
    protected String getNewVersion(String compID) {
        return getComponentSetting(compID, "newVersion");
    }

    /**
     * @return the Oracle home that holds the component's scripts
     */
    protected String getComponentOracleHome() {
        return m_step.getSetting("oracleHome");
    }

    /**
     * @param compID Component id
     * @param name   Setting name
     * @return the setting compID.name
     */
    private String getComponentSetting(String compID, String name) {
        return m_step.getSetting(compID + "." + name);
    }

    ////////
    // Database
    ////////

    /**
     * @param compID Component id
     * @return a new connection to the component's database as DBA
     * @throws SQLException
     */
    protected Connection getDBAConnection(String compID) throws SQLException {
        return DriverManager.getConnection(getComponentSetting(compID, "url"), getComponentSetting(compID, "dbaUser"),
                                           getComponentSetting(compID, "dbaPassword"));
    }

    /**
     * Runs a script connected as the component's schema user.
     *
     * @param compID    Component id
     * @param scriptCmd The script's path, then its parameters, separated by spaces
     * @param handler   Tells which errors the script may pass over
     * @return true when all its statements ran
     */
    protected boolean executeJDBCEngineScript(String compID, String scriptCmd, SQLErrorHandler handler) {
        try (Connection conn = DriverManager.getConnection(getComponentSetting(compID, "url"), getSchemaName(compID),
                                                           getComponentSetting(compID, "schemaPassword"))) {
            return runScript(conn, scriptCmd, handler);
        } catch (SQLException e) {
            m_logger.log(ODLLevel.ERROR, "Cannot run " + scriptCmd, e);
            return false;
        }
    }

    /**
     * Runs a script connected as DBA.
     *
     * @param compID    Component id
     * @param scriptCmd The script's path, then its parameters, separated by spaces
     * @param handler   Tells which errors the script may pass over
     * @return true when all its statements ran
     */
    protected boolean executeJDBCEngineScriptAsDBA(String compID, String scriptCmd, SQLErrorHandler handler) {
        try (Connection conn = getDBAConnection(compID)) {
            return runScript(conn, scriptCmd, handler);
        } catch (SQLException e) {
            m_logger.log(ODLLevel.ERROR, "Cannot run " + scriptCmd, e);
            return false;
        }
    }

    /**
     * The JDBC engine: reads the script, puts the parameters in place of &amp;1, &amp;2 ... (or &amp;&amp;1 ...)
     * and runs its statements, each ended by ';', one by one.
     *
     * @param conn      Connection to run on
     * @param scriptCmd The script's path, then its parameters, separated by spaces ("" for an empty one)
     * @param handler   Tells which errors the script may pass over
     * @return true when all its statements ran; false at the first other error, or when the script is missing
     * @throws SQLException when no statement can be made on the connection
     */
    private boolean runScript(Connection conn, String scriptCmd, SQLErrorHandler handler) throws SQLException {
        Matcher cmd = SCRIPT_CMD.matcher(scriptCmd);
        cmd.matches();
        String[] params = (null == cmd.group(2)) ? new String[0] : cmd.group(2).split("\\s+");

        String script;
        try {
            script = new String(Files.readAllBytes(Paths.get(cmd.group(1))));
        } catch (IOException e) {
            m_logger.log(ODLLevel.ERROR, "Cannot read script " + cmd.group(1), e);
            return false;
        }

        Matcher ref = PARAM_REF.matcher(script);
        StringBuffer sql = new StringBuffer();
        while (ref.find()) {
            int index = Integer.parseInt(ref.group(1));
            String value = (index <= params.length) ? params[index - 1] : ref.group();
            ref.appendReplacement(sql, Matcher.quoteReplacement(value.equals("\"\"") ? "" : value));
        }
        ref.appendTail(sql);

        try (Statement stmt = conn.createStatement()) {
            for (String statement : sql.toString().split(";")) {
                if (statement.trim().isEmpty()) {
                    continue;
                }
                try {
                    stmt.execute(statement);
                } catch (SQLException e) {
                    if (!handler.isIgnorable(e.getMessage())) {
                        m_logger.log(ODLLevel.ERROR, "Script " + cmd.group(1) + " failed", e);
                        return false;
                    }
                    m_logger.log(ODLLevel.TRACE, "Ignored: " + e.getMessage());
                }
            }
        }

        return true;
    }

    ////////
    // Progress
    ////////

    /**
     * Shows the upgrade's progress on the console.
     *
     * @param percent Percentage done
     */
    protected void setProgressPercent(int percent) {
        System.out.println(getClass().getSimpleName() + " progress: " + percent + "%");
    }

    ////////
    // Data
    ////////

    // The script's path ends at ".sql"; the parameters follow
    private static final Pattern SCRIPT_CMD = Pattern.compile("(.+?\\.sql)(?:\\s+(.*))?");

    // &1 or &&1, with the period that may end it
    private static final Pattern PARAM_REF = Pattern.compile("&&?(\\d+)\\.?");

    protected Logger m_logger;

    private PlanStep m_step;
}
