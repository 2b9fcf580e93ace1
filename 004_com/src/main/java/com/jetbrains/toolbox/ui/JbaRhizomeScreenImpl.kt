/*
 * Renders the JetBrains account screen as a UI render module, asking the shared view manager for
 * the account view model each time it composes.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.views.jbaccount.JetBrainsAccount

internal class JbaRhizomeScreenImpl(private val toolboxAppViewManager: ToolboxAppViewManager) :
    UiRenderModule {
    @Composable
    override fun render(vararg data: Any) {
        val vm = toolboxAppViewManager.jbAccountViewModel()
        JetBrainsAccount(vm)
    }
}
