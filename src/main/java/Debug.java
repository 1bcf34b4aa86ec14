public final class Debug {

    public static boolean enabled = false;
    public static boolean logErrors = true;

    /** Reports the message when the condition does not hold. */
    public static void check(boolean condition, String message) {
        // Printed whenever logErrors is set, whatever enabled says.
        if (!condition && logErrors) {
            System.out.println("CHECK FAILED: " + message);
        }
    }

    public static void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }
}
