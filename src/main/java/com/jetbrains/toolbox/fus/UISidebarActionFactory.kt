/*
 * Zero-argument function object returning a new FusFieldDescriptions.UISidebarAction on every
 * call.
 */
package com.jetbrains.toolbox.fus

internal object UISidebarActionFactory : () -> FusFieldDescriptions.UISidebarAction {
    override fun invoke(): FusFieldDescriptions.UISidebarAction {
        return FusFieldDescriptions.UISidebarAction()
    }
}
