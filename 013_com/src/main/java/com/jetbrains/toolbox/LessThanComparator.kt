/*
 * Gives true only when the schedule's compare puts a before b.
 */
package com.jetbrains.toolbox

internal class LessThanComparator(val schedule: Schedule) : Function2<Any, Any, Boolean> {
    override operator fun invoke(a: Any, b: Any): Boolean {
        return schedule.compare(a, b) < 0
    }
}
