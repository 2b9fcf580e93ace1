/*
 * Acts as a UI render module for the account screen: each render call ignores its data array and
 * composes JetBrainsAccount with the view model from the view manager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.views.jbaccount.JetBrainsAccount

internal class JbaRhizomeScreenImpl(
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderModule {

    @Composable
    override fun render(data: Array<Any?>) {
        JetBrainsAccount(toolboxAppViewManager.jbAccountViewModel())
    }

}
