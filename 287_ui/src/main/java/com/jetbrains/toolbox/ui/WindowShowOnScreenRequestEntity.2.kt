package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity

/**
 * Shows the window and switches it to the specified [Screen]
 */
context(_: ChangeScope)
fun WindowShowRequestEntity.Companion.requestShow(windowId: WindowId, screen: Screen) {
  // The window is shown first, then the screen request is recorded for this window's worker to
  // navigate to.
  requestShow(windowId)
  WindowShowOnScreenRequestEntity.newOrUpdate(windowId, screen)
}

@Composable
fun WindowOnScreenWorker(id: WindowId, navigator: Navigator) = DatabaseEffect(Unit) {
  // Each screen request recorded for this window triggers a navigation tagged as window
  // activation.
  each(WindowShowOnScreenRequestEntity)
    .filter { it.windowId == id }
    .launchOnEach { request ->
      request.useEntity { navigator.navigate(request.screen, uiGenerator = FusEnums.UIGenerator.WINDOW_ACTIVATION) }
    }
}
