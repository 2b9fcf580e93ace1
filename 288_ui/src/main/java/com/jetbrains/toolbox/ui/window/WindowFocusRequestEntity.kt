/*
 * Handles each focus-request entity aimed at this window, from the moment the composable is
 * composed until it leaves composition.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowScope

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect

import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

@Composable
fun WindowScope.RhizomeFocusWorker(id: WindowId) {
  DatabaseEffect(id) {
    // Only requests whose target window has this id pass the filter; requests for other windows
    // are not handled here.
    val requests = each(WindowFocusRequestEntity).filter { r -> r.targetWindow.id == id }
    requests.launchOnEach(FocusRequestHandler(this@RhizomeFocusWorker, id))
  }
}
