/*
 * Holds a section's keys with a column count of at least one.
 */
package com.jetbrains.toolbox.ui.navigation

class NavigableSection(val keys: List<Any>, columns: Int) {
    /**
     * For example, 0 or -3 becomes 1.
     */
    val columns: Int = columns.coerceAtLeast(1)
}
