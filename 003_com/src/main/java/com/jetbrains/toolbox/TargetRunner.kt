/*
 * Wraps an Action as a (Unit) -> Unit callback that calls perform each time.
 */
package com.jetbrains.toolbox

import core.Action

internal class TargetRunner(private val target: Action) : Function1<Unit, Unit> {
    override fun invoke(p1: Unit) {
        runTarget(p1)
    }

    fun runTarget(target: Unit) {
        // this is needed because the parameter shadows the field.
        this.target.perform()
    }
}
