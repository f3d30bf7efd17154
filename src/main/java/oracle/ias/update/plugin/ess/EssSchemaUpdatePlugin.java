package oracle.ias.update.plugin.ess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;
import oracle.sysman.assistants.common.dbutil.SQLErrorHandler;

/**
 * Upgrade plugin for the ESS schema.
 * It examines the existing ESS version along with the version to upgrade to. It uses
 * JDBC Engine scripts (already in OH) to do the update. The scripts and upgrade paths that are run
 * depend on the database type of the schema.
 *
 * After a successful upgrade it records the new version and status of the ESS component in the schema registry.
 */
public class EssSchemaUpdatePlugin extends UpgradePlugin {
    ////////
    // Inner classes
    ////////

    /**
     * A simple container for schema upgrade script parameters
     */
    private class ScriptParam {
        ScriptParam(String param) {
            m_param = param;
        }

        String getParam() {
            return m_param;
        }

        String materializeValue() throws Exception {
            return materializeValue(m_param);
        }

        /**
         * Only the two exact placeholders are replaced: by the ESS schema name or by the edition,
         * read when the command is built. Any other string passes through unchanged, including one
         * that merely starts with PLANSCH_PREFIX. A null param gives null.
         */
        String materializeValue(String param) throws Exception {
            String value = null;

            if (null != param) {
                if (param.equals(PLANSCH_SCHEMA_NAME)) {
                    value = getSchemaName("ESS");
                } else if (param.equals(PLANSCH_EDITION)) {
                    value = getEdition("ESS");
                } else {
                    value = param;
                }
            }

            return value;
        }

        private String m_param = null;
        static final String PLANSCH_PREFIX = "PLANSCH_";
        static final String PLANSCH_SCHEMA_NAME = "PLANSCH_SchemaName";
        static final String PLANSCH_EDITION = "PLANSCH_Edition";
    }

    /**
     * A simple container for schema upgrade script data
     */
    private class UpgradeScript {
        UpgradeScript(String name, boolean runAsDBA) {
            m_name = name;
            m_runAsDBA = runAsDBA;
        }

        UpgradeScript(String name, boolean runAsDBA, ScriptParam[] params) {
            m_name = name;
            m_runAsDBA = runAsDBA;
            m_scriptParams = params;
        }

        String getName() {
            return m_name;
        }

        boolean getRunAsDBA() {
            return m_runAsDBA;
        }

        ScriptParam[] getScriptParams() {
            return m_scriptParams;
        }

        /**
         * Returns null when the script has no parameter array. A null entry yields a null element,
         * so values stay aligned with the array positions.
         */
        List<String> getParamValues() throws Exception {
            ScriptParam[] params = getScriptParams();

            if (null == params) {
                return null;
            }

            ArrayList<String> paramValues = new ArrayList<String>();

            for (ScriptParam param : params) {
                String value = null;

                if (null != param) {
                    value = param.materializeValue();
                }

                paramValues.add(value);
            }

            return paramValues;
        }

        private String m_name = null;
        private boolean m_runAsDBA = false;
        private ScriptParam[] m_scriptParams = null;
    }

    /**
     * A simple container for ESS upgrade path info
     */
    private class UpgradePath {
        /**
         * A null script gives an empty list. Such a path can still request a PL/SQL reload without
         * data scripts, and then getUpgradeScripts keeps the begin, reload and end scripts.
         */
        UpgradePath(String description, String fromVersion, String toVersion, UpgradeScript script, boolean reloadPlsql) {
            m_description = description;
            m_fromVersion = fromVersion;
            m_toVersion = toVersion;
            m_scripts = new ArrayList<UpgradeScript>();

            if (null != script) {
                m_scripts.add(script);
            }

            m_reloadPlsql = reloadPlsql;
        }

        String getDescription() {
            return m_description;
        }

        String getFromVersion() {
            return m_fromVersion;
        }

        String getToVersion() {
            return m_toVersion;
        }

        boolean needPlsqlReload() {
            return m_reloadPlsql;
        }

        boolean canUpgradeFromVersion(String version) {
            boolean res = false;

            if (null != version) {
                res = version.equals(getFromVersion());
            }

            return res;
        }

        List<UpgradeScript> getUpgradeScripts() {
            return m_scripts;
        }

        String toDbgString() {
            StringBuilder sb = new StringBuilder(300);
            sb.append("UpgradePath");
            sb.append("[");
            sb.append(getDescription());
            sb.append(" (");
            sb.append(getFromVersion()).append(" to ").append(getToVersion());
            sb.append(")");
            sb.append("]");
            return sb.toString();
        }

        private String m_description;
        private String m_fromVersion;
        private String m_toVersion;
        private List<UpgradeScript> m_scripts;
        private boolean m_reloadPlsql;
    }

    /**
     * Base class for a container of ESS upgrade script info for a given DBType
     */
    private abstract class EssUpgrade {
        EssUpgrade() {
        }

        void setUpgradePaths(final UpgradePath[] upgradePaths) {
            m_upgradePaths = upgradePaths;
        }

        UpgradePath[] getUpgradePaths() {
            return m_upgradePaths;
        }

        abstract List<UpgradeScript> getUpgradeScripts(String startVersion, String endVersion) throws Exception;

        ////////
        // data
        ////////

        final ScriptParam PARAM_SchemaName = new ScriptParam(ScriptParam.PLANSCH_SCHEMA_NAME);
        final ScriptParam PARAM_Edition = new ScriptParam(ScriptParam.PLANSCH_EDITION);

        private UpgradePath[] m_upgradePaths = null;
    }

    /**
     * A container for common ESS upgrade script info for a Oracle/EBR DBType
     */
    private class EssUpgrade_OracleBase extends EssUpgrade {
        EssUpgrade_OracleBase() {
            super();
        }

        void initialize(final UpgradePath[] upgradePaths, UpgradeScript beginScript, UpgradeScript endScript,
                        UpgradeScript reloadScript) {
            setUpgradePaths(upgradePaths);
            m_beginScript = beginScript;
            m_endScript = endScript;
            m_reloadScript = reloadScript;
        }

        UpgradeScript getBeginScript() {
            return m_beginScript;
        }

        UpgradeScript getEndScript() {
            return m_endScript;
        }

        UpgradeScript getReloadScript() {
            return m_reloadScript;
        }

        List<UpgradeScript> getUpgradeScripts(String startVersion, String endVersion) throws Exception {
            return getUpgradeScripts(getUpgradePaths(), startVersion, endVersion);
        }

        /**
         * Builds the begin script, then each chained path's scripts, then the reload script if any
         * path asked for it, then the end script. For Oracle from 11.1.1.4.0 to 11.1.1.7.0 the
         * result is upg_begin.sql, upg_111140.sql, upg_111160.sql, upg_reload.sql, upg_end.sql.
         * Throws when no chain reaches endVersion. Returns an empty list when a chain exists but
         * has no scripts and needs no reload. endVersion must not be null.
         */
        List<UpgradeScript> getUpgradeScripts(UpgradePath[] upgradePaths, String startVersion, String endVersion)
                throws Exception {
            if (null == upgradePaths) {
                String msg = "ESS schema upgrade path is not supported from " + startVersion + " to " + endVersion;
                throw new Exception(msg);
            }

            boolean doTraceDebug = true;
            if (doTraceDebug) {
                m_logger.log(ODLLevel.TRACE,
                             "EssUpgrade_OracleBase.getScripts: " + "numUpgradePaths=" + upgradePaths.length +
                             ", startVersion=" + startVersion + ", endVersion=" + endVersion);
            }

            boolean reloadPlsql = false;
            boolean foundEnd = false;
            String fromVersion = startVersion;
            List<UpgradeScript> allScripts = new ArrayList<UpgradeScript>();
            int numScripts = 0;

            // First: add the begin script
            allScripts.add(getBeginScript());

            // Add upgrade scripts from each found upgrade path
            boolean more = true;
            while (more) {
                boolean foundUP = false;

                if (doTraceDebug) {
                    m_logger.log(ODLLevel.TRACE, "EssUpgrade_OracleBase: looking for upgrade path from " + fromVersion);
                }

                // Each pass takes the first path in array order whose from-version matches, then
                // continues from its to-version. If two paths start at the same version, the later
                // one is never used.
                for (UpgradePath upgPath : upgradePaths) {
                    if (!upgPath.canUpgradeFromVersion(fromVersion)) {
                        continue;
                    } else {
                        foundUP = true;
                    }

                    // Found an upgrade path from fromVersion
                    if (doTraceDebug) {
                        m_logger.log(ODLLevel.TRACE,
                                     "EssUpgrade_OracleBase: found upgrade from " + fromVersion + "; " +
                                     upgPath.toDbgString());
                    }

                    List<UpgradeScript> upScripts = upgPath.getUpgradeScripts();

                    if (null != upScripts) {
                        numScripts += upScripts.size();
                        allScripts.addAll(upScripts);
                    }

                    if (upgPath.needPlsqlReload()) {
                        reloadPlsql = true;
                    }

                    // Stop when we've reached our endVersion; else continue
                    if (endVersion.equals(upgPath.getToVersion())) {
                        foundEnd = true;
                        more = false;
                    } else {
                        // The chain stops only on an exact endVersion match or at a version with
                        // no outgoing path. A path that passes endVersion is still followed, and
                        // the search then ends without reaching it, which throws below.
                        fromVersion = upgPath.getToVersion();
                    }

                    break;
                }

                if (!foundUP) {
                    // Didn't find a path to continue searching
                    m_logger.log(ODLLevel.TRACE, "EssUpgrade_OracleBase: no upgrade found from " + fromVersion);
                    more = false;
                }
            }

            if (!foundEnd) {
                // Didn't get to end upgrade version; bail
                m_logger.log(ODLLevel.TRACE, "EssUpgrade_OracleBase: no upgrade found to " + endVersion);
                allScripts = null;

                String msg = "ESS schema upgrade path is not supported from " + startVersion + " to " + endVersion;
                throw new Exception(msg);
            } else if ((0 == numScripts) && (!reloadPlsql)) {
                // No scripts to run and nothing to do
                m_logger.log(ODLLevel.TRACE, "EssUpgrade_OracleBase: upgrade path found but no db action needed");
                // Clearing also drops the begin script added earlier, so no script runs at all and
                // upgradeESS reports success.
                allScripts.clear();
            } else {
                // Have upgrade scripts to run

                // Add package reload script if an upgrade path called for it
                if (reloadPlsql) {
                    // Reload goes after all data scripts and before the end script. It is added
                    // once, however many paths asked for it.
                    allScripts.add(getReloadScript());
                }

                // Add the end script
                allScripts.add(getEndScript());
            }

            return allScripts;
        }

        ////////
        // Data
        ////////

        private UpgradeScript m_beginScript;
        private UpgradeScript m_endScript;
        private UpgradeScript m_reloadScript;
    }

    /**
     * A container for ESS upgrade script info for Oracle DBType
     */
    private class Oracle_EssUpgrade extends EssUpgrade_OracleBase {
        private static final boolean DEFAULT_RUN_AS_SYS = true; // upgrade scripts are run as DBA

        /**
         * super() runs the EssUpgrade field initializers first, then this class's fields are set
         * in declaration order, and only then is initialize called. That is why PARAM_SchemaName
         * already exists when STD_ORACLE_SCRIPT_PARAMS is built. The fields below must stay in
         * dependency order: params, then scripts, then paths, then the path array.
         */
        Oracle_EssUpgrade() {
            super();
            this.initialize(ORACLE_UpgradePaths, ORACLE_SCR_UPG_BEGIN, ORACLE_SCR_UPG_END, ORACLE_SCR_UPG_RELOAD);
        }

        ////////
        // Data
        ////////

        // Standard upgrade script parameters for a Oracle DbType
        private final ScriptParam[] STD_ORACLE_SCRIPT_PARAMS = { PARAM_SchemaName };

        // Begin/end/reload scripts
        private final UpgradeScript ORACLE_SCR_UPG_BEGIN = new UpgradeScript("upg_begin.sql",
                                                                             DEFAULT_RUN_AS_SYS, STD_ORACLE_SCRIPT_PARAMS);
        private final UpgradeScript ORACLE_SCR_UPG_END = new UpgradeScript("upg_end.sql", DEFAULT_RUN_AS_SYS,
                                                                           STD_ORACLE_SCRIPT_PARAMS);
        private final UpgradeScript ORACLE_SCR_UPG_RELOAD = new UpgradeScript("upg_reload.sql", DEFAULT_RUN_AS_SYS,
                                                                              STD_ORACLE_SCRIPT_PARAMS);

        // Data upgrade scripts
        private final UpgradeScript ORACLE_SCR_UPG_111140 = new UpgradeScript("upg_111140.sql",
                                                                              DEFAULT_RUN_AS_SYS, STD_ORACLE_SCRIPT_PARAMS);
        private final UpgradeScript ORACLE_SCR_UPG_111160 = new UpgradeScript("upg_111160.sql",
                                                                              DEFAULT_RUN_AS_SYS, STD_ORACLE_SCRIPT_PARAMS);

        // Individual PS to PS upgrade paths
        private final UpgradePath ORACLE_UPG_PS4_PS5 =
            new UpgradePath("Oracle 11G_PS4 to 11G_PS5", ESSVER_11G_PS4, ESSVER_11G_PS5, ORACLE_SCR_UPG_111140, true);
        private final UpgradePath ORACLE_UPG_PS5_PS6 =
            new UpgradePath("Oracle 11G_PS5 to 11G_PS6", ESSVER_11G_PS5, ESSVER_11G_PS6, ORACLE_SCR_UPG_111160, true);

        // Available upgrade paths
        private final UpgradePath[] ORACLE_UpgradePaths = { ORACLE_UPG_PS4_PS5, ORACLE_UPG_PS5_PS6 };
    }

    /**
     * A container for Oracle EBR ESS upgrade script info
     */
    private class EBR_EssUpgrade extends EssUpgrade_OracleBase {
        /**
         * This type has no path from ESSVER_11G_PS4. An EBR schema at that version passes
         * checkRepositoryCompatibility but then fails in getUpgradeScripts with "not supported".
         */
        private static final boolean DEFAULT_RUN_AS_SYS = true; // upgrade scripts are run as DBA

        /**
         * As in Oracle_EssUpgrade, all field initializers have run before initialize receives
         * them.
         */
        EBR_EssUpgrade() {
            super();
            this.initialize(EBR_UpgradePaths, EBR_SCR_UPG_BEGIN, EBR_SCR_UPG_END, EBR_SCR_UPG_RELOAD);
        }

        ////////
        // Data
        ////////

        // Standard upgrade script parameters for a EBR DbType
        private final ScriptParam[] STD_EBR_SCRIPT_PARAMS = { PARAM_SchemaName, PARAM_Edition };

        // Begin/end/reload scripts
        private final UpgradeScript EBR_SCR_UPG_BEGIN = new UpgradeScript("upg_begin.sql", DEFAULT_RUN_AS_SYS,
                                                                          STD_EBR_SCRIPT_PARAMS);
        private final UpgradeScript EBR_SCR_UPG_END = new UpgradeScript("upg_end.sql", DEFAULT_RUN_AS_SYS,
                                                                        STD_EBR_SCRIPT_PARAMS);
        private final UpgradeScript EBR_SCR_UPG_RELOAD = new UpgradeScript("upg_reload.sql", DEFAULT_RUN_AS_SYS,
                                                                           STD_EBR_SCRIPT_PARAMS);

        // Data upgrade scripts
        private final UpgradeScript EBR_SCR_UPG_111160 = new UpgradeScript("upg_111160.sql",
                                                                           DEFAULT_RUN_AS_SYS, STD_EBR_SCRIPT_PARAMS);

        // Individual PS to PS upgrade paths
        private final UpgradePath EBR_UPG_PS5_PS6 =
            new UpgradePath("EBR 11G_PS5 to 11G_PS6", ESSVER_11G_PS5, ESSVER_11G_PS6, EBR_SCR_UPG_111160, true);

        // Available upgrade paths
        private final UpgradePath[] EBR_UpgradePaths = { EBR_UPG_PS5_PS6 };
    }

    ////////
    // Constants
    ////////

    private static final String SCHEMA_NAME_TAG = "ESS";
    private static final String FILESEP = File.separator;
    private static final String SPACE = " ";
    private static final String ESS_SCRIPTS_LOCATION =
        FILESEP + "rcu" + FILESEP + "integration" + FILESEP + "ess" + FILESEP;

    // PS versions
    private static final String ESSVER_11G_PS4 = "11.1.1.4.0";
    private static final String ESSVER_11G_PS5 = "11.1.1.6.0";
    private static final String ESSVER_11G_PS6 = "11.1.1.7.0";

    /**
     * This list captures all the versions we know how to upgrade from.
     * Versions other than these will be rejected as incompatible.
     */
    private static final String[] ESS_SCHEMA_UPGRADE_VERSIONS = { ESSVER_11G_PS4, ESSVER_11G_PS5 };

    /**
     * What we are upgrading to by default.
     */
    private static final String DEFAULT_UPGRADE_TO_VERSION = ESSVER_11G_PS6;

    // Component "status"
    private static final String VALID_STATUS = "VALID";

    // Progress percents
    private static final int PROGRESS_PREUPG_CHECK_STATUS = 10;  // Progress after checking status
    /**
     * The values must rise in this order: 10 after the check, 25 at start, 30 to 80 spread over
     * the scripts by upgradeESS, 90 after the scripts, 100 at the end.
     */
    private static final int PROGRESS_UPGRADING = 25;            // Progress when upgrade begins
    private static final int PROGRESS_PROCESS_SCRIPTS_LOW = 30; // Progress range for process scripts
    private static final int PROGRESS_PROCESS_SCRIPTS_HIGH = 80;
    private static final int PROGRESS_UPGRADED = 90;             // Progress after upgrade scripts executed
    private static final int PROGRESS_DONE = 100;                // Progress when upgrade done

    ////////
    // Constructor
    ////////

    /**
     *
     * @param step
     */
    public EssSchemaUpdatePlugin(PlanStep step) {
        super(step);
    }

    ////////
    // Interface Overrides
    ////////

    /**
     * Examine to see if an upgrade of ESS should proceed or not. The logic is simple -- does the resident ESS version
     * correlate to an entry in the compatibility list. If yes, proceed with an upgrade.
     *
     * @return
     */
    public PluginStatus examine() {
        String compID = "ESS";

        try {
            // examine only reads the registry. The namespace is set inside checkStatus.
            SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
            String upgradeToVersion = getUpgradeToVersion(compID);

            return checkStatus(compID, sver, upgradeToVersion);
        } catch (Exception e) {
            m_logger.log(ODLLevel.ERROR, e.toString());
            return PluginStatus.FAILURE;
        }
    }

    /**
     * Upgrades the ESS schema and updates its version and status in the registry.
     *
     * @return
     */
    public PluginStatus upgrade() {
        String compID = "ESS";

        try {
            String schemaName = getSchemaName(compID);
            String upgradeToVersion = getUpgradeToVersion(compID);

            // Use internal API to get/set info
            SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
            // The namespace must be set before any registry read or write below. checkStatus sets
            // it again in the same way.
            sver.setMRCNamespace(sver.getMRCNamespaceForSchema(schemaName));
            this.setProgressPercent(PROGRESS_PREUPG_CHECK_STATUS);

            PluginStatus pluginStatus = checkStatus(compID, sver, upgradeToVersion);
            if (pluginStatus != PluginStatus.SUCCESS) {
                return pluginStatus;
            }

            // Registry writes happen in this order: upgrading, then either upgraded followed by
            // valid, or invalid. An exception after this call returns FAILURE, and this method
            // makes no further status write.
            sver.setComponentUpgrading(compID, schemaName);
            this.setProgressPercent(PROGRESS_UPGRADING);

            m_logger.log(ODLLevel.NOTIFICATION, "ESS_UPGRADING");

            // Get current version from registry
            String versionString = sver.getVersionFromRegistry(compID);

            // Bring schema from versionString to upgradeToVersion
            boolean isUpgradeSuccess = upgradeESS(versionString, upgradeToVersion, schemaName);

            this.setProgressPercent(PROGRESS_UPGRADED);

            // setComponentUpgraded records upgradeToVersion before setComponentValid. A false from
            // upgradeESS instead marks the component invalid.
            if (isUpgradeSuccess) {
                // Yes -- update registry to new version
                sver.setComponentUpgraded(compID, upgradeToVersion);
                m_logger.log(ODLLevel.NOTIFICATION, "ESS_UPGRADED");

                // Then validate
                sver.setComponentValid(compID);
                m_logger.log(ODLLevel.NOTIFICATION, "ESS_UPGRADE_VALID");

                this.setProgressPercent(PROGRESS_DONE);
                return PluginStatus.SUCCESS;
            } else {
                m_logger.log(ODLLevel.ERROR, "ESS_UPGRADE_NOT_VALID");
                // Progress still reaches 100 on failure so the step shows as finished.
                sver.setComponentInvalid(compID);
                this.setProgressPercent(PROGRESS_DONE);
                return PluginStatus.FAILURE;
            }
        } catch (Exception e) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "ESS_UPGRADE_ERROR", e);
            return PluginStatus.FAILURE;
        }
    }

    /**
     * This method handles upgrading the ESS schema by running the appropriate upgrade scripts.
     * Note that the upgrade scripts to run depends on the _DBType_.
     *
     * @param upgradeFromVersion
     * @param upgradeToVersion
     * @param schemaName
     * @return True if successful.
     * @throws UpgradeException
     */
    private boolean upgradeESS(String upgradeFromVersion, String upgradeToVersion, final String schemaName) throws UpgradeException {
        boolean success = false;
        String dbType = getDatabaseType("ESS");
        int progressRangeLow = PROGRESS_PROCESS_SCRIPTS_LOW;
        int progressRangeHigh = PROGRESS_PROCESS_SCRIPTS_HIGH;

        try {
            List<UpgradeScript> upgradeScripts = getUpgradeScripts(dbType, upgradeFromVersion, upgradeToVersion);
            int numScripts = (null == upgradeScripts) ? 0 : upgradeScripts.size();
            m_logger.log(ODLLevel.TRACE, "Upgrade from " + upgradeFromVersion + " to " + upgradeToVersion + " uses " +
                         numScripts + " scripts");

            int progress = progressRangeLow;
            setProgressPercent(progress);

            // A null list is treated as no upgrade path and gives failure. An empty list means
            // nothing to run and gives success.
            if (null == upgradeScripts) {
                // No path to the new PS during "upgrade"
                success = false;
                setProgressPercent(progressRangeHigh);
            } else if (0 == numScripts) {
                // No script to run
                success = true;
                setProgressPercent(progressRangeHigh);
            } else {
                // Have scripts to run

                // Assume scripts succeeded until we try them
                success = true;

                // Integer division drops the remainder. With 5 scripts the step is (80 - 30) / 5 =
                // 10 and progress ends at 80. With 3 scripts the step is 16 and progress ends at
                // 78. upgrade sets 90 afterwards either way. numScripts is never zero here.
                int progressIncr = (progressRangeHigh - progressRangeLow) / numScripts;

                // Run each script in order; stop at the first failure
                for (UpgradeScript script : upgradeScripts) {
                    // Scripts run in list order. A false result stops the loop, so the later
                    // scripts, including the end script, are not run.
                    boolean res = execUpgradeScript(script, dbType);

                    if (!res) {
                        success = false;
                        break;
                    }

                    progress += progressIncr;
                    setProgressPercent(progress);
                }
            }

        } catch (Exception e) {
            // scripts did not execute properly indicating a schema somewhere between sync/broken
            m_logger.log(ODLLevel.INCIDENT_ERROR, "ESS_UPGRADE_ERROR", e);
            success = false;
        }
        return success;
    }

    /**
     * Determine the correct ordered list of scripts to run. This list depends on the
     * DBType of the target we are upgrading.
     *
     * @param dbType
     * @param startVersion Version to upgrade from (e.g. 11.1.1.4.0)
     * @param endVersion   Version to upgrade to (e.g. 11.1.1.6.0)
     * @return List of ordered scripts to run for the DBType to do the upgrade
     * @throws Exception
     */
    private List<UpgradeScript> getUpgradeScripts(String dbType, String startVersion, String endVersion)
        throws Exception {
        // In this mode only a schema at ESSVER_11G_PS4 is handled. It gets one script and no
        // begin, reload or end script. Any other start version throws, and upgradeESS turns that
        // into a failed upgrade.
        if (usePS6Hack("ESS")) {
            if (ESSVER_11G_PS4.equals(startVersion)) {
                // Do pre-6 scripts
                // Note there is only one, upgrade_ess_111140.sql, which takes the
                // SchemaName as a parameter
                ScriptParam[] params = { new ScriptParam(ScriptParam.PLANSCH_SCHEMA_NAME) };
                // Runs through the DBA executor and takes only the schema name, which is resolved
                // when the command is built.
                UpgradeScript oldScript = new UpgradeScript("upgrade_ess_111140.sql", true, params);
                List<UpgradeScript> scripts = new ArrayList<UpgradeScript>();
                scripts.add(oldScript);

                return scripts;
            } else {
                // Unexpected upgrade path
                throw new Exception("Unexpected ESS upgrade case. Using PS6 hack for upgrade from " + startVersion +
                                    " to " + endVersion);
            }
        }

        // Not using PS6 hack. Do mainstream upgrade path handling
        EssUpgrade upg = getEssUpgrade(dbType);

        // getEssUpgrade returns null for a DBType other than "Oracle" or "EBR". This call then
        // throws, and upgradeESS reports failure.
        return upg.getUpgradeScripts(startVersion, endVersion);
    }

    /**
     * Get the absolute name of a schema upgrade script and execute the script using JDBCEngine.
     * @param upgradeScript
     * @param dbType
     * @return
     * @throws Exception
     */
    private boolean execUpgradeScript(UpgradeScript upgradeScript, String dbType) throws Exception {
        boolean result = false;
        String compID = "ESS";

        // build up the JDBCEngineScript command
        String scriptCmd = buildScriptCmd(upgradeScript, dbType);
        boolean runAsDBA = upgradeScript.getRunAsDBA();

        m_logger.log(ODLLevel.TRACE, "JDBCEngineScript command: " + scriptCmd);

        // Determine which executor method to use
        SQLErrorHandler sqlerrHandler = this.getUpgradeSQLErrorHandler();

        // Every script built in the shown containers sets runAsDBA to true, so they all use the
        // DBA executor.
        if (runAsDBA) {
            result = executeJDBCEngineScriptAsDBA(compID, scriptCmd, sqlerrHandler);
        } else {
            result = this.executeJDBCEngineScript(compID, scriptCmd, sqlerrHandler);
        }

        return result;
    }

    /**
     * This is a general routine which builds up a JDBCEngine command string from an upgrade script.
     *
     * @param script
     * @param dbType
     * @return flat string to pass to JDBCEngine
     * @throws Exception
     */
    private String buildScriptCmd(UpgradeScript script, String dbType) throws Exception {
        StringBuilder buf = new StringBuilder(500);

        // Beginning with the script name
        String baseScriptName = script.getName();
        String absScriptName = getAbsoluteScriptName(dbType, baseScriptName);
        List<String> paramValues = script.getParamValues();

        buf.append(absScriptName);

        if (null != paramValues) {
            for (String value : paramValues) {
                // A null value still occupies its slot, so the later parameters keep their
                // positions. For example, EBR with no edition gives the script path, the schema
                // name, then two double-quote characters. Values are joined with single spaces and
                // are not quoted, so a value containing a space becomes two parameters.
                if (null == value) {
                    // Pass a null value as an empty quoted string
                    value = "\"\"";
                }

                buf.append(SPACE);
                buf.append(value);
            }
        }

        return buf.toString();
    }

    /**
     * Build up a SQLErrorHandler for running the upgrade scripts.
     *
     * @return
     */
    private SQLErrorHandler getUpgradeSQLErrorHandler() {
        final ArrayList<String> fatalErrors = new ArrayList<String>();  // none
        final ArrayList<String> ignorableErrors = new ArrayList<String>();

        // Ignoring these lets a script run against a schema where its objects or columns already
        // exist. The fatal list is empty, so no error is named fatal here.
        ignorableErrors.add("ORA-00955"); // name is already used by an existing object
        ignorableErrors.add("ORA-01430"); // column being added already exists in table

        // Build the SQLErrorHandler
        SQLErrorHandler sqlerrHandler = new SQLErrorHandler();
        sqlerrHandler.addFatalErrors(fatalErrors);
        sqlerrHandler.addIgnorableErrors(ignorableErrors);

        return sqlerrHandler;
    }

    /**
     * Construct the ESS script to be executed. ESS scripts are located in the following dirs:
     * [OracleHome]/rcu/integration/ess/[dbtype]/upgrade_xxxxx.sql
     *
     * @param scriptName
     * @return absolute path of the script to be executed
     */
    private String getAbsoluteScriptName(String dbType, String scriptName) {
        StringBuffer buf = new StringBuffer(500);

        String oracleHome = getComponentOracleHome();

        buf.append(oracleHome);
        buf.append(ESS_SCRIPTS_LOCATION);

        // The subdirectory is "oracle" for "Oracle" and "oracle_ebr" for "EBR", for example
        // <OH>/rcu/integration/ess/oracle_ebr/upg_begin.sql. Any other dbType gets neither the
        // subdirectory nor the script name. dbType must not be null.
        if (dbType.equals("Oracle")) {
            buf.append("oracle").append(FILESEP).append(scriptName);
        } else if (dbType.equals("EBR")) {
            buf.append("oracle_ebr").append(FILESEP).append(scriptName);
        }

        return buf.toString();
    }

    /**
     * Checks the status of the ESS schema. This should be "VALID". Any other status means incomplete Plan step
     * preceded it.
     *
     * @param compID ESS ComponentID (used for getting schema name)
     * @param sver Initialized SchemaVersion object
     * @param upgradeToVersion Version string we want to upgrade to
     * @return SUCCESS if we can start the "upgrade" step, FAILURE on error or if we want to skip this step,
     * ALREADY_UPGRADED if already upgraded and no further work needed.
     */
    private PluginStatus checkStatus(String compID, SchemaVersion sver, String upgradeToVersion) {
        try {
            String schemaName = getSchemaName(compID);
            sver.setMRCNamespace(sver.getMRCNamespaceForSchema(schemaName));

            String versionString = sver.getVersionFromRegistry(compID);
            String statusString = sver.getStatusFromRegistry(compID);

            // Check for already upgraded
            if (checkIfAlreadyUpgraded(versionString, statusString, upgradeToVersion)) {
                // Checked before compatibility because the target version is not in
                // ESS_SCHEMA_UPGRADE_VERSIONS. In the reverse order, an already upgraded schema
                // would report FAILURE.
                return PluginStatus.ALREADY_UPGRADED;
            }

            // Check for schema version compatibility
            if (!checkRepositoryCompatibility(versionString, upgradeToVersion)) {
                return PluginStatus.FAILURE;
            }

            // A compatible version with any status other than VALID is not upgraded. A null status
            // throws here and is reported as FAILURE below.
            if (!statusString.equals(VALID_STATUS)) {
                m_logger.log(ODLLevel.ERROR, "ESS_STATUS_NOT_VALID");
                return PluginStatus.FAILURE;
            }

            return PluginStatus.SUCCESS;
        } catch (Exception e) {
            m_logger.log(ODLLevel.ERROR, e.toString());
            return PluginStatus.FAILURE;
        }
    }

    /**
     *
     * @param currentVersion
     * @param currentStatus
     * @param upgradeToVersion
     * @return true if we're already at the right version else false if we need to upgrade
     */
    private boolean checkIfAlreadyUpgraded(String currentVersion, String currentStatus, String upgradeToVersion) {
        boolean alreadyUpgraded = false;
        // Both conditions are needed. A schema at the target version that is not VALID gets false
        // here, and the compatibility check then rejects it.
        if (currentVersion.equals(upgradeToVersion) && currentStatus.equals(VALID_STATUS)) {
            m_logger.log(ODLLevel.NOTIFICATION, "ESS_ALREADY_UPGRADED", upgradeToVersion); // Component does not require upgrading

            alreadyUpgraded = true;
        }

        return alreadyUpgraded;
    }

    /**
     * Check that the version we are upgrading from is among the "compatible ones", consult ESS_SCHEMA_UPGRADE_VERSIONS.
     * This method is also used during examine
     *
     * @param currentVersion
     * @param upgradeToVersion
     * @return true if we CAN upgrade from version, else false if is not found.
     */
    private boolean checkRepositoryCompatibility(String currentVersion, String upgradeToVersion) {
        boolean isCompatible = false;
        // A version added to ESS_SCHEMA_UPGRADE_VERSIONS also needs a chain of UpgradePaths to the
        // target in each DBType container. Without one the schema passes checkStatus and then
        // fails during upgrade.
        for (String ver : ESS_SCHEMA_UPGRADE_VERSIONS) {
            if (ver.equals(currentVersion)) {
                isCompatible = true;
                break;
            }
        }
        if (!isCompatible) {
            m_logger.log(ODLLevel.ERROR, "ESS_INCOMPATIBLE_REPOSITORY", currentVersion);
        }
        return isCompatible;
    }

    /**
     * Get the version to upgrade to. Either from getNewVersion, if not from default.
     *
     * @param compID
     * @return
     */
    private String getUpgradeToVersion(String compID) {
        // If using the PS6 hack, just return PS6 version;
        if (usePS6Hack(compID)) {
            // The hack forces ESSVER_11G_PS6 and bypasses both getNewVersion and the cached value.
            return ESSVER_11G_PS6;
        }

        // Normal getNewVersion processing
        if (null == m_UpgradeToVersion) {
            // Resolved once per instance. An exception or null from getNewVersion falls back to
            // DEFAULT_UPGRADE_TO_VERSION, and that fallback is cached too.
            try {
                m_UpgradeToVersion = getNewVersion(compID);
            } catch (Exception e) {
                // Ignore
            }

            if (null == m_UpgradeToVersion) {
                // Failed to get version; use default
                m_UpgradeToVersion = DEFAULT_UPGRADE_TO_VERSION;
            }
        }

        return m_UpgradeToVersion;
    }

    /**
     * Create EssUpgrade class for the database type
     * @param dbType
     * @return EssUpgrade object, or null for an unknown database type
     */
    private EssUpgrade getEssUpgrade(String dbType) {
        EssUpgrade upg = null;

        if (dbType.equals("Oracle")) {
            upg = new Oracle_EssUpgrade();
        } else if (dbType.equals("EBR")) {
            upg = new EBR_EssUpgrade();
        }

        return upg;
    }

    /**
     * Check if we should "use the PS6 Hack" during upgrades.
     *
     * This is done by checking for existence of upg_begin.sql in the
     * upgrade scripts directory; the hack is used when it is absent.
     *
     * @param compID
     */
    private boolean usePS6Hack(String compID) {
        // Computed once and cached for this plugin instance. Any exception while checking,
        // including a null dbType, turns the hack on. For a dbType other than "Oracle" or "EBR",
        // the checked path is the ess scripts directory itself rather than a script.
        if (m_usePS6Hack == null) {
            try {
                String dbType = getDatabaseType(compID);
                String baseName = "upg_begin.sql";
                String absName = getAbsoluteScriptName(dbType, baseName);
                File file = new File(absName);
                boolean exists = file.exists();
                // Without upg_begin.sql, getUpgradeScripts uses the single upgrade_ess_111140.sql
                // script and getUpgradeToVersion forces ESSVER_11G_PS6.
                m_usePS6Hack = !exists; // Use hack if absent
                m_logger.log(ODLLevel.TRACE, "Checking for PS6 script: " + absName + "; exists: " + exists);
            } catch (Exception e) {
                m_usePS6Hack = Boolean.TRUE;
            }
        }

        m_logger.log(ODLLevel.TRACE, "usePS6Hack: " + m_usePS6Hack);

        return m_usePS6Hack.booleanValue();
    }

    /**
     * Compare 2 dot-delimited version string
     * @param ver1 Version to compare
     * @param ver2 Version to compare with
     * @return 0 if versions are equal; -1 if ver1 < ver2; 1 if ver1 > ver2
     */
    private int compareVersions(String ver1, String ver2) {
        int result = 0;

        // Deal with common equals as well as 'missing' version values
        if (null == ver1) {
            ver1 = "";
        }
        if (null == ver2) {
            ver2 = "";
        }

        if (!ver1.equals(ver2)) {
            // Versions aren't equal; compare numbers
            String[] vn1 = ver1.split("\\.");
            // Segments are compared as integers, so "11.1.1.10.0" is greater than "11.1.1.6.0". A
            // null version counts as "".
            String[] vn2 = ver2.split("\\.");

            int vlen1 = vn1.length;
            int vlen2 = vn2.length;

            for (int i = 0; (i < vlen1) || (i < vlen2); i++) {
                String n1 = (i < vlen1) ? vn1[i] : "";
                String n2 = (i < vlen2) ? vn2[i] : "";

                int r = compareNumbers(n1, n2);
                if (r != 0) {
                    result = r;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Compare 2 numbers represented as strings
     * @param n1
     * @param n2
     * @return 0 if equal; -1 if n1 < n2; 1 if n1 > n2
     */
    private int compareNumbers(String n1, String n2) {
        // A non-numeric segment makes Integer.valueOf throw NumberFormatException.
        Integer i1 = n1.equals("") ? Integer.valueOf(0) : Integer.valueOf(n1);
        Integer i2 = n2.equals("") ? Integer.valueOf(0) : Integer.valueOf(n2);
        return i1.compareTo(i2);
    }

    ////////
    // Data
    ////////

    // Found upgrade to version (e.g. 11.1.1.6 for 11.1.1.4 -> 11.1.1.6)
    private String m_UpgradeToVersion = null;

    // Use the "PS6 upgrade hack". See usePS6Hack.
    private Boolean m_usePS6Hack = null;

}
