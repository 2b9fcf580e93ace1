/*
 * Wraps a ProductDescriptor as a function that passes it to the given BaseInstallHandler's
 * onInstall and does nothing else.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class ApplyLoginAction(private val session: ProductDescriptor) : Function1<BaseInstallHandler, Unit> {

    override fun invoke(p1: BaseInstallHandler) = applyLogin(p1)

    fun applyLogin(handler: BaseInstallHandler) {
        handler.onInstall(session)
    }
}
