package oracle.ias.update;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.update.plugin.ess.EssSchemaUpdatePlugin;

/**
 * Stands in for the Upgrade Assistant, the host that loads the plug-in: reads a response file into a
 * plan step, creates the ESS plug-in with it, examines, upgrades when examine answered SUCCESS,
 * and prints each status.
 */
public class UpgradeAssistantExample {
    /**
     * @param args The response file (a properties file)
     * @throws IOException when the response file cannot be read
     */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            settings.load(reader);
        }

        EssSchemaUpdatePlugin plugin = new EssSchemaUpdatePlugin(new PlanStep(settings));

        PluginStatus status = plugin.examine();
        System.out.println("examine: " + status);

        if (status == PluginStatus.SUCCESS) {
            System.out.println("upgrade: " + plugin.upgrade());
        }
    }
}
