package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Stand-in for Oracle Diagnostic Logging's ODLLevel: the ODL levels the plug-in logs at,
 * as java.util.logging levels.
 */
public class ODLLevel extends Level {
    ////////
    // Constructor
    ////////

    /**
     * @param name  Level name
     * @param value Level value, on the java.util.logging scale
     */
    protected ODLLevel(String name, int value) {
        super(name, value);
    }

    ////////
    // Levels
    ////////

    public static final ODLLevel TRACE = new ODLLevel("TRACE", Level.FINE.intValue());
    public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());
    public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
    public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", Level.SEVERE.intValue() + 100);
}
