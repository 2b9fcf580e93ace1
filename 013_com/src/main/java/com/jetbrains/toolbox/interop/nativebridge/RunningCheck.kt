/*
 * Exposes AppState.isRunning as a no-argument Boolean function.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.AppState

internal object RunningCheck : () -> Boolean {
    override fun invoke() = AppState.isRunning()
}
