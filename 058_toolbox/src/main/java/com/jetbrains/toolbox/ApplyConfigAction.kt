/*
 * Adapts a ProductDescriptor into a one-argument function that, given a BaseInstallHandler, calls
 * its onRepair with that descriptor.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class ApplyConfigAction(private val session: ProductDescriptor) : Function1<BaseInstallHandler, Unit> {

    override fun invoke(p1: BaseInstallHandler) {
        applyConfig(p1)
    }

    fun applyConfig(handler: BaseInstallHandler) {
        handler.onRepair(session)
    }
}
