package com.calvinor.flat;

/**
 * Has no members, so it does not affect update behaviour.
 */
public final class UpdateInstaller$$ExternalSyntheticApiModelOutline3 {
}
