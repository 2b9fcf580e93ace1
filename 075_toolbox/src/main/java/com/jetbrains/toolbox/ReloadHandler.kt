/*
 * Adapts an Action into a one-argument callback that runs it on each invocation.
 */
package com.jetbrains.toolbox

import actions.Action
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ReloadHandler(private val action: Action) : Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(unit: Unit) {
        action.run()
    }
}
