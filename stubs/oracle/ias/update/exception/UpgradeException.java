package oracle.ias.update.exception;

/**
 * Stand-in for the Upgrade Assistant's UpgradeException: the checked exception of an upgrade plug-in.
 */
public class UpgradeException extends Exception {
}
