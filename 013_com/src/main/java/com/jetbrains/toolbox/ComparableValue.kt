/*
 * Sealed root type whose subclasses all compare against one another.
 */
package com.jetbrains.toolbox

sealed class ComparableValue : Comparable<ComparableValue> {

    companion object {
    }
}
