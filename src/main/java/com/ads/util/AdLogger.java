/*
 * Writes SDK log messages to Android logcat, gated by the global AdConfig.logEnabled switch and a
 * threshold level that setLogLevel can lock in with a force flag. Each public method builds its
 * text through formatMessage, which adds a fixed-width [class][method][line] prefix that
 * CallerInfo takes from a frame of the current thread's stack. In the two production server
 * environments that SdkInfo reports, messages go through logToLogcat at the priority of the
 * configured level; elsewhere each method logs at its own priority. All state is static and shared
 * by every caller.
 */
package com.ads.util;

import android.util.Log;

import com.ads.sdk.config.AdConfig;
import com.ad.stream.sdk.SdkInfo;

public class AdLogger {
    public static String tag = "<tag unset>";
    /**
     * Starts at OFF (7), above every message level, so no threshold check passes until setLogLevel
     * lowers it or forceLogging is set.
     */
    private static LogLevel logLevel = LogLevel.OFF;
    /**
     * Once true, it bypasses every threshold check, and later setLogLevel calls without force no
     * longer change the level; nothing here resets it.
     */
    private static boolean forceLogging = false;

    private static CallerInfo getCallerInfo() {
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Takes the frame at index 5, a fixed depth below getCallerInfo, formatMessage and the
        // public logging method; a stack of fewer than 6 frames falls back to its last frame.
        final int index  = (stackTraceElements.length >= 6) ? 5 : stackTraceElements.length - 1;
        return new CallerInfo(stackTraceElements[index]);
    }

    private static void logToLogcat(int priority, String message) {
        // Maps values 1 to 5 to the matching logcat call; VL (6), OFF (7) and any other value fall
        // to Log.v.
        switch (priority) {
            case 1:
                Log.v(tag, message);
                break;
            case 2:
                Log.d(tag, message);
                break;
            case 3:
                Log.i(tag, message);
                break;
            case 4:
                Log.w(tag, message);
                break;
            case 5:
                Log.e(tag, message);
                break;
            default:
                Log.v(tag, message);
                break;
        }
    }

    public static void setLogLevel(LogLevel level, boolean force) {
        if (force) {
            forceLogging = true;
            logLevel = level;
        } else if (!forceLogging) {
            logLevel = level;
        }
    }

    public static void setTag(String tag) {
        AdLogger.tag = tag;
    }

    public static void verbose(String tag, String format, Object... args) {
        // With logging enabled, the message is written at the configured level's priority with no
        // threshold check; the else branch runs only while logEnabled is false and uses the tag
        // parameter rather than the static field.
        if (AdConfig.logEnabled) {
            String message = formatMessage(format, args);
            logToLogcat(logLevel.getValue(), message);
        } else if (
                forceLogging || logLevel.getValue() <= LogLevel.VL.getValue()) {

            Log.v(tag, "[AdSdk]" + tag + "@" + ((args != null) && (args.length > 0) ? String.format(format, args) : format));
        }
    }

    public static void debug(String format, Object... args) {
        if (AdConfig.logEnabled && (forceLogging || logLevel.getValue() <= LogLevel.D.getValue())) {
            String message = formatMessage(format, args);
            // Production environments route through logToLogcat, so the logcat priority follows
            // the configured level: with level V this debug line is written by Log.v.
            if (SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.GLOBAL_PRODUCTION || SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.CN_PRODUCTION) {
                logToLogcat(logLevel.getValue(), message);
            } else {
                Log.d(tag, message);
            }
        }
    }

    public static void error(Throwable throwable) {
        if (AdConfig.logEnabled && (forceLogging || logLevel.getValue() <= LogLevel.E.getValue())) {
            String message = formatMessage("%s", throwable.toString());
            if (SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.GLOBAL_PRODUCTION || SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.CN_PRODUCTION) {
                logToLogcat(logLevel.getValue(), message);
            } else {
                // Outside production the throwable is passed on so logcat prints its stack trace;
                // the production path keeps only its toString text.
                Log.e(tag, message, throwable);
            }
        }
    }


    public static void warn(String format, Object... args) {
        if (AdConfig.logEnabled && (forceLogging || logLevel.getValue() <= LogLevel.W.getValue())) {
            String message = formatMessage(format, args);
            if (SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.GLOBAL_PRODUCTION || SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.CN_PRODUCTION) {
                logToLogcat(logLevel.getValue(), message);
            } else {
                Log.w(tag, message);
            }
        }
    }

    private static String getSimpleClassName(String className) {
        // Keeps the text after the last dot, so "com.ads.util.AdLogger" becomes "AdLogger"; a name
        // without dots is returned unchanged.
        int index = className.lastIndexOf(".");

        if (index != -1) {
            className = className.substring(index + 1);
        }
        return className;
    }

    public static void logError(String format, Object... args) {
        if (AdConfig.logEnabled && (forceLogging || logLevel.getValue() <= LogLevel.E.getValue())) {
            String message = formatMessage(format, args);

            if (SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.GLOBAL_PRODUCTION || SdkInfo.serverEnvironment == SdkInfo.ServerEnvironment.CN_PRODUCTION) {
                logToLogcat(logLevel.getValue(), message);
            } else {
                Log.e(tag, message);
            }
        }
    }

    private static final String formatMessage(String format, Object... args) {
        // String.format runs only when arguments are given, so a format holding a literal % and no
        // arguments is logged as is.
        String m = (args != null) && (args.length > 0) ? String.format(format, args) : format;
        return getCallerInfo().message + m;
    }

    /**
     * Lower values are more verbose, and a message passes when the configured value is at or below
     * the message's level: level W (4) admits warn and error calls but not debug.
     */
    public static enum LogLevel {
        V(1),
        D(2),
        I(3),
        W(4),
        E(5), VL(6), OFF(7);

        private int value;

        private LogLevel(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }
    }


    private static class CallerInfo {
        String message = null;

        CallerInfo(StackTraceElement stackTraceElement) {
            StringBuilder message = new StringBuilder();
            message.append("[")
                    .append(this.padOrTruncate(AdLogger.getSimpleClassName(stackTraceElement.getClassName()), 15))
                    .append("]")
                    .append("[").append(this.padOrTruncate(stackTraceElement.getMethodName(), 10)).append("]")
                    .append("[").append(this.padOrTruncate("" + stackTraceElement.getLineNumber(), 4)).append("]");
            this.message = message.toString();
        }

        private String padOrTruncate(String message, int numOfChars) {
            return message.length() > numOfChars ? message.substring(0, numOfChars) : String.format("%"+numOfChars+"s", message);
            }
    }
}
