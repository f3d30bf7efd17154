package oracle.ias.update.plan;

import java.util.Properties;

/**
 * Stand-in for the Upgrade Assistant's PlanStep: one step of the upgrade plan, carrying the
 * settings the user gave the Upgrade Assistant (a response file, read as properties).
 */
public class PlanStep {
    ////////
    // Constructor
    ////////

    /**
     * @param settings The user's settings for this step
     */
    public PlanStep(Properties settings) {
        m_settings = settings;
    }

    ////////
    // Settings
    ////////

    /**
     * @param key Setting name, such as ESS.schemaName
     * @return the setting's value, or null when it is not set
     */
    public String getSetting(String key) {
        return m_settings.getProperty(key);
    }

    ////////
    // Data
    ////////

    private Properties m_settings;
}
