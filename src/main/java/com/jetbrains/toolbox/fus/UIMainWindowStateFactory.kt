/*
 * Zero-argument function object returning a new FusFieldDescriptions.UIMainWindowState on each
 * call.
 */
package com.jetbrains.toolbox.fus

internal object UIMainWindowStateFactory : () -> FusFieldDescriptions.UIMainWindowState {
    override fun invoke(): FusFieldDescriptions.UIMainWindowState {
        return FusFieldDescriptions.UIMainWindowState()
    }
}
