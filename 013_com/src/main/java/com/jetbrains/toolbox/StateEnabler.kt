/*
 * Callback that ignores its Unit argument and sets the captured manager's enabled state to true.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class StateEnabler(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<Unit, Unit> {

    override fun invoke(unit: Unit) {
        manager.setEnabled(true)
    }
}
