/*
 * Declares an empty class; its private constructor means no code outside it can create an
 * instance.
 */
package com.jetbrains.toolbox.serialization

public class DefaultCtorMarkerHolder private constructor() {
}
