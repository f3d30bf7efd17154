package oracle.sysman.assistants.common.dbutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RCU's SQLErrorHandler: tells the JDBC engine which database errors a script
 * may pass over.
 */
public class SQLErrorHandler {
    ////////
    // Error lists
    ////////

    /**
     * @param errorCodes Error codes (such as ORA-00600) that always end a script
     */
    public void addFatalErrors(List<String> errorCodes) {
        m_fatalErrors.addAll(errorCodes);
    }

    /**
     * @param errorCodes Error codes (such as ORA-00955) that a script may pass over
     */
    public void addIgnorableErrors(List<String> errorCodes) {
        m_ignorableErrors.addAll(errorCodes);
    }

    /**
     * @param message The database's error message
     * @return true when the message carries an ignorable error code and no fatal one
     */
    public boolean isIgnorable(String message) {
        if (null == message) {
            return false;
        }

        for (String code : m_fatalErrors) {
            if (message.contains(code)) {
                return false;
            }
        }

        for (String code : m_ignorableErrors) {
            if (message.contains(code)) {
                return true;
            }
        }

        return false;
    }

    ////////
    // Data
    ////////

    private List<String> m_fatalErrors = new ArrayList<String>();
    private List<String> m_ignorableErrors = new ArrayList<String>();
}
