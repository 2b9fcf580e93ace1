/*
 * Opens one fixed-size Compose dialog window for each FrontendDialogEntity in the database and
 * ties the window's lifetime to the entity's. workerLoop launches createWindow for each entity.
 * createWindow records the window's WindowEntity on first composition and then suspends until
 * cancelled. Ending either side removes the other: disposing the window deletes the dialog entity,
 * cancellation deletes the window, and DoDialog deletes the window once the entity no longer
 * exists.
 */
package com.jetbrains.toolbox.ui.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.change
import fleet.kernel.changeAsync
import fleet.kernel.transactor
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class FrontendWindowWorker(private val composeWindowManager: ComposeWindowManager) {

  /**
   * Invoked from each window's first-composition effect, so it fires once per window shown.
   */
  var firstWindowComposedCallback: (() -> Unit)? = null

  suspend fun workerLoop() {
    FrontendDialogEntity.each().launchOnEach {
      val dialogVisible = it
      val content = dialogVisible.content
      Logger.info("Showing window for dialog ${content::class.simpleName}/${dialogVisible.eid}")
      try {
        createWindow(it)
      } finally {
        Logger.info("Closing window for dialog ${content::class.simpleName}/${dialogVisible.eid}")
      }
    }
  }

  suspend fun createWindow(dialog: FrontendDialogEntity): Nothing {
    val transactor = transactor()
    val reference = CompletableDeferred<WindowEntity>()
    // Cleared on dispose so that cancellation does not try to delete a window that is already
    // gone.
    var shouldDelete = true
    composeWindowManager.showDialog(null, DpSize(width = 300.dp, height = 600.dp), resizable = false) { descriptor ->
      DisposableEffect(Unit) {
        // Completing here is what lets the cancellation path find the window to delete.
        reference.complete(descriptor)
        firstWindowComposedCallback?.invoke()

        onDispose {
          // the window is already gone, so only the dialog entity is left to remove
          shouldDelete = false
          transactor.changeAsync {
            dialog.delete()
          }
        }
      }
      DoDialog(descriptor, dialog)
    }
    try {
      awaitCancellation()
    } finally {
      // NonCancellable lets the deletion transaction run while the coroutine is being cancelled.
      withContext(NonCancellable) {
        // If cancellation comes before the window ever composed, no WindowEntity exists yet and
        // nothing is deleted.
        if (shouldDelete && reference.isCompleted) {
          val window = reference.await()
          change {
            window.delete()
          }
        }
      }
    }
  }

  @Composable
  fun DoDialog(windowDescriptor: WindowEntity, dialog: FrontendDialogEntity) {

    if (!dialog.exists()) {
      // the dialog entity is gone: close its window
      DatabaseEffect(Unit, remember(windowDescriptor) {
        {
          change {
            windowDescriptor.delete()
          }
        }
      })
      return
    }
    val rendererHelper = LocalEntityRendererHelper.current
    rendererHelper.renderDynamic(dialog.content)
  }
}
