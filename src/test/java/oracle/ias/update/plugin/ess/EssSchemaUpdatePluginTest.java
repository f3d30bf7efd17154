package oracle.ias.update.plugin.ess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's jobs, run on an H2 in-memory database made from stubs/schema_version_registry.sql
 * and on the stand-in Oracle home in stubs/.
 */
public class EssSchemaUpdatePluginTest {
    ////////
    // Fixture
    ////////

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Opens a new database holding ESS in the registry, and the settings that point the plug-in at it.
     *
     * @throws SQLException
     */
    @Before
    public void setUp() throws SQLException {
        // The nanoTime suffix gives each test its own in-memory database. DB_CLOSE_DELAY=-1 keeps
        // that database alive while no connection is open, so it survives between the plug-in's
        // own connections. The relative script path is resolved against the working directory, so
        // tests must run from the project root.
        String url = "jdbc:h2:mem:ess" + System.nanoTime() +
                     ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/schema_version_registry.sql'";
        m_settings.setProperty("oracleHome", ORACLE_HOME);
        m_settings.setProperty("ESS.url", url);
        m_settings.setProperty("ESS.dbaUser", "sa");
        m_settings.setProperty("ESS.dbaPassword", "");
        m_settings.setProperty("ESS.schemaName", "DEV_ESS");
        m_settings.setProperty("ESS.databaseType", "Oracle");
        m_conn = DriverManager.getConnection(url, "sa", "");
    }

    /**
     * Drops the test's database.
     *
     * @throws SQLException
     */
    @After
    public void tearDown() throws SQLException {
        // SHUTDOWN is needed because DB_CLOSE_DELAY=-1 would otherwise keep each test's database
        // in memory until the JVM exits.
        m_conn.createStatement().execute("SHUTDOWN");
    }

    ////////
    // examine
    ////////

    /**
     * ESS at a compatible version and VALID may be upgraded.
     */
    @Test
    public void examineAcceptsCompatibleValidSchema() throws SQLException {
        setRegistry("11.1.1.6.0", "VALID");
        assertEquals(PluginStatus.SUCCESS, plugin().examine());
    }

    /**
     * ESS at the target version is already upgraded; an unknown version or a status other than VALID refuses.
     */
    @Test
    public void examineRefusesUpgradedIncompatibleOrInvalidSchema() throws SQLException {
        setRegistry("11.1.1.7.0", "VALID");
        assertEquals(PluginStatus.ALREADY_UPGRADED, plugin().examine());

        setRegistry("11.1.1.3.0", "VALID");
        assertEquals(PluginStatus.FAILURE, plugin().examine());

        setRegistry("11.1.1.6.0", "INVALID");
        assertEquals(PluginStatus.FAILURE, plugin().examine());
    }

    ////////
    // upgrade
    ////////

    /**
     * Oracle from 11.1.1.4.0 runs both upgrade paths between the begin, reload and end scripts.
     */
    @Test
    public void upgradeRunsOracleScriptsInOrder() throws SQLException {
        setRegistry("11.1.1.4.0", "VALID");
        assertEquals(PluginStatus.SUCCESS, plugin().upgrade());
        // From 11.1.1.4.0, both version scripts run in ascending order, between upg_begin and
        // upg_reload/upg_end.
        assertEquals(Arrays.asList("oracle/upg_begin.sql", "oracle/upg_111140.sql", "oracle/upg_111160.sql",
                                   "oracle/upg_reload.sql", "oracle/upg_end.sql"), scriptsRun());
        assertEquals("11.1.1.7.0 VALID", registry());
    }

    /**
     * EBR hands the edition to its scripts; EBR has no upgrade path from 11.1.1.4.0.
     */
    @Test
    public void upgradeEbrPassesEditionAndFailsWithoutPath() throws SQLException {
        m_settings.setProperty("ESS.databaseType", "EBR");
        m_settings.setProperty("ESS.edition", "ORA$BASE");
        setRegistry("11.1.1.6.0", "VALID");
        assertEquals(PluginStatus.SUCCESS, plugin().upgrade());
        // The edition reaches each script as a parameter, and the log shows it after the script
        // name.
        assertEquals(Arrays.asList("oracle_ebr/upg_begin.sql ORA$BASE", "oracle_ebr/upg_111160.sql ORA$BASE",
                                   "oracle_ebr/upg_reload.sql ORA$BASE", "oracle_ebr/upg_end.sql ORA$BASE"),
                     scriptsRun());
        assertEquals("11.1.1.7.0 VALID", registry());

        // setRegistry also clears the log and the 11.1.1.7.0 from the run above. After a failed
        // upgrade the version is kept and only the status turns INVALID.
        setRegistry("11.1.1.4.0", "VALID");
        assertEquals(PluginStatus.FAILURE, plugin().upgrade());
        assertEquals("11.1.1.4.0 INVALID", registry());
    }

    /**
     * A failing script stops the upgrade and leaves ESS INVALID.
     */
    @Test
    public void upgradeStopsAtFailingScript() throws IOException, SQLException {
        Path home = copyOracleHome();
        // The shared home is left alone; only this copy gets a script that fails on a missing
        // table. The log then stops at upg_111140, because the failing script never writes its own
        // row.
        Files.write(home.resolve("rcu/integration/ess/oracle/upg_111160.sql"),
                    "INSERT INTO NO_SUCH_TABLE VALUES (1);".getBytes());
        m_settings.setProperty("oracleHome", home.toString());
        setRegistry("11.1.1.4.0", "VALID");
        assertEquals(PluginStatus.FAILURE, plugin().upgrade());
        assertEquals(Arrays.asList("oracle/upg_begin.sql", "oracle/upg_111140.sql"), scriptsRun());
        assertEquals("11.1.1.4.0 INVALID", registry());
    }

    /**
     * Without upg_begin.sql, only the 11.1.1.4.0 script runs, to 11.1.1.7.0.
     */
    @Test
    public void upgradeWithoutBeginScriptRunsOnlyPs4Script() throws IOException, SQLException {
        Path home = copyOracleHome();
        // With upg_begin.sql gone, the plug-in takes upgrade_ess_111140.sql alone, and the
        // registry still ends at 11.1.1.7.0.
        Files.delete(home.resolve("rcu/integration/ess/oracle/upg_begin.sql"));
        m_settings.setProperty("oracleHome", home.toString());
        setRegistry("11.1.1.4.0", "VALID");
        assertEquals(PluginStatus.SUCCESS, plugin().upgrade());
        assertEquals(Arrays.asList("oracle/upgrade_ess_111140.sql"), scriptsRun());
        assertEquals("11.1.1.7.0 VALID", registry());
    }

    /**
     * A new version in the settings ends the upgrade path there.
     */
    @Test
    public void upgradeStopsAtNewVersionFromSettings() throws SQLException {
        // With newVersion 11.1.1.6.0, upg_111160 is skipped and the registry ends at 11.1.1.6.0
        // rather than 11.1.1.7.0.
        m_settings.setProperty("ESS.newVersion", "11.1.1.6.0");
        setRegistry("11.1.1.4.0", "VALID");
        assertEquals(PluginStatus.SUCCESS, plugin().upgrade());
        assertEquals(Arrays.asList("oracle/upg_begin.sql", "oracle/upg_111140.sql", "oracle/upg_reload.sql",
                                   "oracle/upg_end.sql"), scriptsRun());
        assertEquals("11.1.1.6.0 VALID", registry());
    }

    ////////
    // Helpers
    ////////

    /**
     * @return a new plug-in, as the Upgrade Assistant creates it, on the test's settings
     */
    private EssSchemaUpdatePlugin plugin() {
        // A new plug-in on each call, so no state carries from one examine or upgrade to the next.
        return new EssSchemaUpdatePlugin(new PlanStep(m_settings));
    }

    /**
     * Sets the ESS row of the registry, and empties the scripts' log.
     *
     * @param version ESS version
     * @param status  ESS status
     * @throws SQLException
     */
    private void setRegistry(String version, String status) throws SQLException {
        // version and status are pasted into the SQL, so they must not hold a quote. The log is
        // emptied so scriptsRun sees only the next run.
        m_conn.createStatement().executeUpdate("UPDATE SCHEMA_VERSION_REGISTRY SET VERSION = '" + version +
                                               "', STATUS = '" + status + "' WHERE COMP_ID = 'ESS'");
        m_conn.createStatement().executeUpdate("DELETE FROM DEV_ESS.ESS_UPGRADE_LOG");
    }

    /**
     * @return the ESS version and status in the registry
     * @throws SQLException
     */
    private String registry() throws SQLException {
        ResultSet rs = m_conn.createStatement().executeQuery(
            "SELECT VERSION || ' ' || STATUS FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID = 'ESS'");
        // This expects the ESS row to exist; without it getString throws SQLException.
        rs.next();
        return rs.getString(1);
    }

    /**
     * @return each script that ran, in order, with the edition it was given
     * @throws SQLException
     */
    private List<String> scriptsRun() throws SQLException {
        ResultSet rs = m_conn.createStatement().executeQuery(
            "SELECT SCRIPT_NAME || COALESCE(' ' || EDITION, '') FROM DEV_ESS.ESS_UPGRADE_LOG ORDER BY RUN_ID");
        List<String> scripts = new ArrayList<String>();
        while (rs.next()) {
            scripts.add(rs.getString(1));
        }
        return scripts;
    }

    /**
     * @return a copy of the stand-in Oracle home, for a test to change
     * @throws IOException
     */
    private Path copyOracleHome() throws IOException {
        Path from = Paths.get(ORACLE_HOME);
        Path to = m_tmp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // A for-each is used instead of forEach so that Files.copy can throw IOException.
            // Files.walk yields each directory before its entries, so directories exist before
            // files are copied into them.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root itself relativizes to an empty path and maps to the temporary root,
                // which already exists.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // With no options, copy fails on an existing target; each test gets a fresh
                    // temporary folder.
                    Files.copy(file, target);
                }
            }
        }
        return to;
    }

    ////////
    // Data
    ////////

    private static final String ORACLE_HOME = new File("stubs/oracle_home").getAbsolutePath();

    /**
     * JUnit makes a new instance for each test, so settings changed by one test never reach
     * another.
     */
    private Properties m_settings = new Properties();
    private Connection m_conn;
}
