/*
 * Keeps a Compose WindowState and a window entity's stored state in sync. The Compose state is
 * built once per entity id, then each change of position, size, placement or minimization is
 * written back in a transaction. A final write is queued on disposal, and writes are skipped if
 * the stored state no longer exists.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext

import fleet.kernel.change
import fleet.kernel.transactor

import kotlinx.coroutines.flow.collectLatest

// Touches every observable property so that snapshotFlow re-emits on any of them changing.
private fun WindowState.readAllStateBits(): WindowState {
  position
  size
  placement
  isMinimized
  return this
}

@Composable
public fun RhizomeWindowState(entity: WindowEntity): WindowState {
  val transactor = LocalRhizomeContext.current.transactor
  val fwState = entity.state
  val id = entity.id

  // Keyed on id, so the live Compose state survives recomposition and is rebuilt only for a
  // different entity.
  return remember(id) {
    fwState.toCompose()
  }.also { composeState ->
    LaunchedEffect(entity.id) {
      // The list is compared by equality, so only a real change emits, and collectLatest drops a
      // pending write when a newer value arrives.
      snapshotFlow { composeState.readAllStateBits().run { listOf(position, size, placement, isMinimized) } }
        .collectLatest {
          change {
            if (fwState.exists()) {
              with(fwState) {
                updateFromCompose(composeState)
              }
            }
          }
        }
    }

    DisposableEffect(entity.id) {
      onDispose {
        // onDispose cannot suspend, so the last state is written through the transactor captured
        // during composition.
        transactor.changeAsync {
          if (fwState.exists()) {
            with(fwState) {
              updateFromCompose(composeState)
            }
          }
        }
      }
    }
  }
}

/**
 * Position and size both read and write the wrapped WindowState, so the dialog and window share
 * one state.
 */
public fun WindowState.asDialogState(): DialogState = object : DialogState {
  override var position: WindowPosition
    get() = this@asDialogState.position
    set(value) {
      this@asDialogState.position = value
    }

  override var size: DpSize
    get() = this@asDialogState.size
    set(value) {
      this@asDialogState.size = value
    }
}
