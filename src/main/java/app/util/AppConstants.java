/*
 * Holds one mutable static setting, so an assignment anywhere changes it for every later reader in
 * the process.
 */
package app.util;

public class AppConstants {
    /**
     * URL of the version service that VersionChecker posts to. A setting: the example and the
     * tests point it at the service they start; the default is only a placeholder.
     */
    public static String defaultText = "http://localhost";
}
