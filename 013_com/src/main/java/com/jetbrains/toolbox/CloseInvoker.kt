/*
 * Ignores its Unit argument and calls Zc on the held schedule.
 */
package com.jetbrains.toolbox

import Za.Zz

internal class CloseInvoker(val schedule: Zz) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        schedule.Zc()
    }
}
