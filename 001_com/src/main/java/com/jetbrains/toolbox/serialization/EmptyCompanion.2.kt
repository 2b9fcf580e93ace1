/*
 * Declares a memberless class whose private constructor prevents creating instances from outside
 * it.
 */
package com.jetbrains.toolbox.serialization

public class EmptyCompanion private constructor() {
}
