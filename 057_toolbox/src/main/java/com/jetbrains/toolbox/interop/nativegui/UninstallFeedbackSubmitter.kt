/*
 * Wraps a ToolboxItem and a HandlerContext into ProductSettings and emits it on the provider's
 * signal, suspending until the emit returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ComponentProvider
import com.jetbrains.toolbox.ProductSettings
import com.jetbrains.toolbox.model.HandlerContext
import com.jetbrains.toolbox.model.ToolboxItem

private class UninstallFeedbackSubmitter(private val holder: ComponentProvider) {
    suspend fun submit(item: ToolboxItem, uninstallFeedback: HandlerContext) {
        // The item goes into the feedback field and the context into the action field.
        holder.signal().emit(
            ProductSettings(
                feedback = item,
                action = uninstallFeedback
            )
        )
    }
}
