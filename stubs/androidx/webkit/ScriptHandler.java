package androidx.webkit;

/**
 * Stand-in for androidx.webkit's handle on a registered document-start script (the library is
 * served only from Google's repository).
 */
public interface ScriptHandler {
    /** Stops the script from running in documents loaded from now on. */
    void remove();
}
