/*
 * Orders app entries by delegating to compareWithFlags on AppEntry.order.
 */
package com.jetbrains.toolbox

import java.util.Comparator

object ItemComparator2 : Comparator<AppEntry> {

    override fun compare(a: AppEntry, b: AppEntry): Int = AppEntry.order.compareWithFlags(a, b)
}
