/*
 * Mirrors the window's focus changes into the database entity for the given window id for as long
 * as this composable stays in composition.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.WindowScope

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.tinylog.kotlin.Logger

@Composable
fun WindowScope.RhizomeListeners(id: WindowId) {
  val setFocus = changeDatabase { focus: Boolean ->
    Logger.info { "Window focus change: $id is ${if (focus) "focused" else "defocused"}" }
    // If no entity exists for the id, the change is only logged, and no error is raised.
    WindowEntity.getOrNull(id)?.setFocused(focus)
  }

  // Keyed on id, so a new id disposes the old listener and attaches a fresh one.
  DisposableEffect(id) {
    val windowListener = FocusWindowListener(setFocus)
    window.addWindowListener(windowListener)
    WindowListenerDisposable(this@RhizomeListeners, windowListener)
  }
}
