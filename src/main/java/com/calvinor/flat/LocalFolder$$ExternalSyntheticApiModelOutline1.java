/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.calvinor.flat;

public final class LocalFolder$$ExternalSyntheticApiModelOutline1 {}
