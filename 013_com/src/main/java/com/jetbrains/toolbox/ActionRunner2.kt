/*
 * Wraps a FileHolder in a one-argument callback that calls dispatch with that holder on whichever
 * AbstractItemListener it receives.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class ActionRunner2(private val target: FileHolder) : Lambda<Unit>(1), Function1<AbstractItemListener, Unit> {

    override fun invoke(listener: AbstractItemListener) {
        listener.dispatch(target)
    }
}
