/*
 * Wraps a ProductDescriptor as a function; invoking it with a BaseInstallHandler calls that
 * handler's onPause for the descriptor.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class ClosePanelAction(private val session: ProductDescriptor) : Function1<BaseInstallHandler, Unit> {

    override fun invoke(p1: BaseInstallHandler) {
        close(p1)
    }

    fun close(handler: BaseInstallHandler) {
        handler.onPause(session)
    }

}
