/*
 * Acts as a render module that shows the account composable, fed by the view model from the app
 * view manager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.views.jbaccount.JetBrainsAccount

class JbaRhizomeScreenImpl(
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderModule {

    @Composable
    override fun render(vararg data: Any) {
        JetBrainsAccount(toolboxAppViewManager.jbAccountViewModel())
    }
}
