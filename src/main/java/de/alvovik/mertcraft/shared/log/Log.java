/*
 * Every level has a form without a throwable, which passes null. While no logger is installed,
 * info, warn and error print a single tagged line to standard output, followed by the stack trace
 * if there is one, and debug is dropped. Once a logger is installed, a null throwable selects
 * ILogger's method without a throwable. Calling _init again replaces the logger, and passing null
 * returns to the console.
 */
package de.alvovik.mertcraft.shared.log;

/**
 * Static logging front used by the client and the server; every call goes to the logger installed
 * with _init, or to the console while none is installed.
 */
public final class Log {

    /**
     * Each level comes in a form with and a form without a throwable. Log calls the one without
     * whenever the throwable is null.
     */
    public interface ILogger {
        void info(String tag, String msg);
        void info(String tag, String msg, Throwable throwable);
        void warn(String tag, String msg);
        void warn(String tag, String msg, Throwable throwable);
        void error(String tag, String msg);
        void error(String tag, String msg, Throwable throwable);
        void debug(String tag, String msg);
        void debug(String tag, String msg, Throwable throwable);
    }

    private static ILogger logger;

    private Log() {}

    public static void _init(ILogger logger) { Log.logger = logger; }

    public static void info(String tag, String msg) { info(tag, msg, null); }
    public static void warn(String tag, String msg) { warn(tag, msg, null); }
    public static void error(String tag, String msg) { error(tag, msg, null); }
    public static void debug(String tag, String msg) { debug(tag, msg, null); }

    public static void info(String tag, String msg, Throwable throwable) {
        if (logger == null) console("INFO", tag, msg, throwable);
        else if (throwable == null) logger.info(tag, msg);
        else logger.info(tag, msg, throwable);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        if (logger == null) console("WARN", tag, msg, throwable);
        else if (throwable == null) logger.warn(tag, msg);
        else logger.warn(tag, msg, throwable);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        if (logger == null) console("ERROR", tag, msg, throwable);
        else if (throwable == null) logger.error(tag, msg);
        else logger.error(tag, msg, throwable);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        // Debug output appears only through an installed logger; the console fallback never prints
        // it.
        if (logger == null) return;
        if (throwable == null) logger.debug(tag, msg);
        else logger.debug(tag, msg, throwable);
    }

    private static void console(String level, String tag, String msg, Throwable throwable) {
        // For example, Log.warn("Net", "slow") with no logger installed prints "[WARN] Net: slow".
        System.out.println("[" + level + "] " + tag + ": " + msg);
        // The trace also goes to standard output, so it follows the message line in the same
        // stream.
        if (throwable != null) throwable.printStackTrace(System.out);
    }
}
