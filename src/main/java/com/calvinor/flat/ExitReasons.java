/*
 * Classifies and prints Android process exit history records for an app's launcher process, named
 * exactly as the package, and its game process, the package plus ":game". Callers wrap each exit
 * entry in a Record. abnormal decides whether the entry counts as an unexpected termination.
 * cleanExit accepts an exit when a deliberate-exit marker for the same pid lies near it. format
 * renders a record as labelled text through reasonName, signalName, importanceName and time. The
 * class holds no mutable state and cannot be instantiated.
 */
package com.calvinor.flat;

import android.app.ActivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Pure decision rules for Android's process exit history records of the launcher and game
 * processes.
 */
final class ExitReasons {
    /**
     * Window around an exit record's timestamp within which a deliberate-exit marker for the same
     * pid marks the exit as clean.
     */
    static final long MARKER_BEFORE_MS = 120_000L;
	/**
	 * Markers may trail the exit timestamp by at most this much, so the window is asymmetric: 120
	 * s before the exit but only 10 s after it.
	 */
	static final long MARKER_AFTER_MS = 10_000L;
    /**
     * Appended to the package name to form the game process name, e.g. package "pkg" gives
     * "pkg:game".
     */
    static final String GAME_SUFFIX = ":game";

    /**
     * Reason codes as stored in Record.reason; reasonName has a label for each of 0 through 16,
     * and abnormal and format branch on them.
     */
    static final int REASON_UNKNOWN = 0; // ApplicationExitInfo.REASON_UNKNOWN
    static final int REASON_EXIT_SELF = 1; // ApplicationExitInfo.REASON_EXIT_SELF
    static final int REASON_SIGNALED = 2; // ApplicationExitInfo.REASON_SIGNALED
    static final int REASON_LOW_MEMORY = 3; // ApplicationExitInfo.REASON_LOW_MEMORY
    static final int REASON_CRASH = 4; // ApplicationExitInfo.REASON_CRASH
    static final int REASON_CRASH_NATIVE = 5; // ApplicationExitInfo.REASON_CRASH_NATIVE
    static final int REASON_ANR = 6; // ApplicationExitInfo.REASON_ANR
    static final int REASON_INITIALIZATION_FAILURE = 7;
    static final int REASON_PERMISSION_CHANGE = 8; // ApplicationExitInfo.REASON_PERMISSION_CHANGE
    static final int REASON_EXCESSIVE_RESOURCE_USAGE = 9;
	static final int REASON_USER_REQUESTED = 10; // ApplicationExitInfo.REASON_USER_REQUESTED
	static final int REASON_USER_STOPPED = 11;
    static final int REASON_DEPENDENCY_DIED = 12; // ApplicationExitInfo.REASON_DEPENDENCY_DIED
    static final int REASON_OTHER = 13; // ApplicationExitInfo.REASON_OTHER
    static final int REASON_FREEZER = 14; // ApplicationExitInfo.REASON_FREEZER
	static final int REASON_PACKAGE_STATE_CHANGE = 15; // ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
	static final int REASON_PACKAGE_UPDATED = 16; // ApplicationExitInfo.REASON_PACKAGE_UPDATED

    /**
     * Immutable snapshot of one exit entry, with every field set once in the constructor.
     * processName and description may be null, which the helpers tolerate, and pss and rss are
     * printed in KB.
     */
    public static final class Record {
        final long timestamp;
        final int pid;
        final String processName;
        final int reason;
        final int status;
        final int importance;
        final long pssKb;
        final long rssKb;
        final String description;

        public Record(
                final long timestamp,
                final int pid,
                final String processName,
                final int reason,
                final int status,
                final int importance,
                final long pssKb,
                final long rssKb,
                final String description
        ) {
            this.timestamp = timestamp;
            this.pid = pid;
            this.processName = processName;
            this.reason = reason;
            this.status = status;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
            this.description = description;
        }
    }

    private ExitReasons() {
    }

    /**
     * Exact, case-sensitive match only; a null process name is never the game process.
     */
    public static boolean isGameProcess(final String processName, final String packageName) {
        return processName != null && processName.equals(packageName + GAME_SUFFIX);
    }

    /**
     * True only when the name equals the package itself, so the ":game" process does not match
     * here.
     */
    public static boolean isLauncherProcess(final String processName, final String packageName) {
        return processName != null && processName.equals(packageName);
    }

    /**
     * Looks up the marker for the record's pid and accepts it only inside the window around the
     * exit time. Example: an exit at 1,000,000 ms accepts markers from 880,000 to 1,010,000
     * inclusive. No marker for the pid, or one outside that range, means the exit is not clean.
     */
    public static boolean cleanExit(final Record exit, final Map<Integer, Long> deliberateExitMarkers) {
		final Long hostExitMarker = deliberateExitMarkers.get(exit.pid);
		if (hostExitMarker == null) {
			return false;
		}
		return hostExitMarker >= exit.timestamp - MARKER_BEFORE_MS
				&& hostExitMarker <= exit.timestamp + MARKER_AFTER_MS;
    }

    /**
     * Returns whether the given record represents an unexpected termination of the game or
     * launcher process.
     */
    public static boolean abnormal(
            final Record exit,
            final String packageName,
            final boolean suppressGracefulCrash
    ) {
        // Any process other than these two is ignored whatever its reason.
        final boolean gameProcess = isGameProcess(exit.processName, packageName);
        final boolean launcherProcess = isLauncherProcess(exit.processName, packageName);
        if (!gameProcess && !launcherProcess) {
            return false;
        }

        // Launcher exits are abnormal only for crash, native crash, ANR and initialization
        // failure; every other true branch needs the game process.
        switch (exit.reason) {
            case REASON_EXIT_SELF:
            case REASON_UNKNOWN:
            case REASON_OTHER:
                // A zero status is a normal exit and is not treated as a crash.
                return gameProcess && exit.status != 0;
            case REASON_CRASH:
            case REASON_CRASH_NATIVE:
			case REASON_ANR:
			case REASON_INITIALIZATION_FAILURE:
                return true;
            case REASON_SIGNALED:
                // Status 9 is SIGKILL.
                return gameProcess && (!suppressGracefulCrash || exit.status != 9);
            // Memory pressure, excessive resource use and a dead dependency count against the game
            // process only.
            case REASON_LOW_MEMORY:
            case REASON_EXCESSIVE_RESOURCE_USAGE:
			case REASON_DEPENDENCY_DIED:
                return gameProcess;
            // Permission changes, user requests and stops, freezer, package changes, updates and
            // unlisted codes are never abnormal.
            default:
                return false;
        }
    }

    /**
     * Unlisted codes fall back to "REASON_" plus the number, e.g. 42 gives "REASON_42", so the raw
     * value is kept.
     */
    public static String reasonName(final int reason) {
        switch (reason) {
            case REASON_UNKNOWN:
                return "UNKNOWN";
            case REASON_EXIT_SELF:
                return "EXIT_SELF";
            case REASON_SIGNALED:
                return "SIGNALED";
            case REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case REASON_CRASH:
                return "CRASH";
            case REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case REASON_ANR:
                return "ANR";
            case REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case REASON_USER_STOPPED:
                return "USER_STOPPED";
            case REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case REASON_OTHER:
                return "OTHER";
            case REASON_FREEZER:
                return "FREEZER";
			case REASON_PACKAGE_STATE_CHANGE:
				return "PACKAGE_STATE_CHANGE";
			case REASON_PACKAGE_UPDATED:
				return "PACKAGE_UPDATED";
            default:
                return "REASON_" + reason;
        }
    }

    /**
     * Unlisted numbers become "signal N", e.g. 10 gives "signal 10".
     */
    public static String signalName(final int signal) {
        switch (signal) {
            case 3: return "SIGQUIT";
            case 4: return "SIGILL";
            case 5: return "SIGTRAP";
            case 6: return "SIGABRT";
            case 7: return "SIGBUS";
            case 8: return "SIGFPE";
            case 9: return "SIGKILL";
            case 11: return "SIGSEGV";
            case 13: return "SIGPIPE";
            case 15: return "SIGTERM";
            default: return "signal " + signal;
        }
    }

    /**
     * Importance values not in the list print as their raw number.
     */
    public static String importanceName(final int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND: return "FOREGROUND";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return "FOREGROUND_SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE: return "VISIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE: return "PERCEPTIBLE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE: return "SERVICE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                return "TOP_SLEEPING";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                return "CANT_SAVE_STATE";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED: return "CACHED";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE: return "GONE";
            default: return Integer.toString(importance);
        }
    }

    /**
     * Formats in the device's default time zone with a numeric offset, and Locale.ROOT keeps
     * digits locale-independent. A new formatter is built per call, so no SimpleDateFormat
     * instance, which is not thread-safe, is shared.
     */
    public static String time(final long timeMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT)
                .format(new Date(timeMs));
    }

    /**
     * Writes one labelled, newline-terminated line per field, with raw numbers in parentheses
     * beside their names.
     */
    public static String format(final Record exit) {
        final StringBuilder builder = new StringBuilder();
        builder.append("reason: ").append(reasonName(exit.reason))
                .append(" (").append(exit.reason).append(")\n");
        builder.append("status: ").append(exit.status);
        // Only for signaled and native crash exits is the status read as a signal number and
        // named.
        if (exit.reason == REASON_SIGNALED || exit.reason == REASON_CRASH_NATIVE) {
            builder.append(" (").append(signalName(exit.status)).append(')');
        }
        // A null description prints as an empty value; a null process name prints as "null"
        // through StringBuilder.
        builder.append('\n')
                .append("description: ").append(exit.description == null ? "" : exit.description)
                .append('\n')
                .append("importance: ").append(importanceName(exit.importance))
                .append(" (").append(exit.importance).append(")\n")
                .append("pss: ").append(exit.pssKb).append(" KB, rss: ")
			.append(exit.rssKb).append(" KB\n")
                .append("timestamp: ").append(time(exit.timestamp))
                .append(" (").append(exit.timestamp).append(")\n")
                .append("pid: ").append(exit.pid).append('\n')
                .append("process: ").append(exit.processName).append('\n');
        return builder.toString();
    }
}
