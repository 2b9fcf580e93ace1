/*
 * Orders app entries in two groups: expanded entries first, sorted by name, then the rest, newest
 * timestamp first with name breaking ties.
 */
package com.jetbrains.toolbox

class ItemOrder {

    internal constructor()

    fun compareByPriority(a: AppEntry, b: AppEntry): Int {
        var result: Int
        if (a.timestamp == b.timestamp) {
            result = compareByName(a, b)
        } else {
            // The arguments are swapped so larger timestamps sort first, e.g. 200 before 100.
            result = b.timestamp.compareTo(a.timestamp)
        }
        return result
    }

    fun compareByName(a: AppEntry, b: AppEntry): Int = a.name.compareTo(b.name)
    fun compareWithFlags(a: AppEntry, b: AppEntry): Int {
        var result: Int
        if (a.expanded && b.expanded) {
            result = compareByName(a, b)
        } else {
            if (a.expanded && !b.expanded) {
                result = -1
            } else {
                // Here a is not expanded: if b is also not expanded, priority order decides;
                // otherwise only b is expanded and sorts first.
                if (a.expanded || !b.expanded) {
                    result = compareByPriority(a, b)
                } else {
                    result = 1
                }
            }
        }
        return result
    }
}
