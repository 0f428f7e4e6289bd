/*
 * Declares an empty public final class with no fields or methods.
 */
package com.calvinor.flat;

public final class ModManagerActivity$$ExternalSyntheticApiModelOutline3 {}
