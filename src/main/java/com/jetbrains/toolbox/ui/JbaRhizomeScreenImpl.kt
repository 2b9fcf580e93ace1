/*
 * Renders the JetBrains Account view as a UI render module, using the account view model from the
 * app view manager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.views.jbaccount.JetBrainsAccount

class JbaRhizomeScreenImpl(private val toolboxAppViewManager: ToolboxAppViewManager) : UiRenderModule {

  /**
   * The data arguments are not used; the view model comes from the manager instead.
   */
  @Composable
  override fun render(vararg data: Any) {
    JetBrainsAccount(toolboxAppViewManager.jbAccountViewModel())
  }

}
