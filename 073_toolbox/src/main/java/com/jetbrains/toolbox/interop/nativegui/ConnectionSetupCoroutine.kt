/*
 * Suspending entry point that passes the request, its config and the listener straight to
 * ApiRequestFactory.handleCommand.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.bA
import c.a.a.Cy
import com.jetbrains.toolbox.SelfApi

internal suspend fun connectionSetup(request: Cy, config: bA, listener: SelfApi) {
    ApiRequestFactory.handleCommand(request, config, listener)
}
