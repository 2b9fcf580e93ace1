/*
 * Keeps a window's focused flag in the database in step with AWT activation events. While the
 * composable is active, a listener calls a database-change function. That function looks the
 * window entity up by id and sets its focus, doing nothing if the entity is gone. The listener is
 * removed on dispose or when id changes.
 */
@file:JvmName("WindowEntityKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

@Composable
fun WindowScope.RhizomeListeners(
  id: WindowId,
) {
  val setFocused = changeDatabase { focus: Boolean ->
    WindowEntity.getOrNull(id)?.setFocused(focus)
  }
  DisposableEffect(id) {
    // Mirrors the window's activation state into the database
    val windowListener = object : WindowAdapter() {
      override fun windowActivated(e: WindowEvent) {
        setFocused(true)
      }

      override fun windowDeactivated(e: WindowEvent) {
        setFocused(false)
      }
    }
    window.addWindowListener(windowListener)

    onDispose {
      window.removeWindowListener(windowListener)
    }
  }
}
