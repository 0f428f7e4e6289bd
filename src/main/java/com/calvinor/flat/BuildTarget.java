package com.calvinor.flat;

/**
 * Compile-time product boundary.
 */
final class BuildTarget {
    /** Whether this build targets a single game. */
    static final boolean SINGLE_GAME = true;

    /**
     * Private because the class only holds compile-time constants.
     */
    private BuildTarget() {}
}
