/*
 * Adapts a window's Compose state, frame scope and database entity to the WindowDescriptor
 * interface. Size and position are read live from the WindowState, and focus and visibility from
 * the entity. Setting visibility only schedules an asynchronous transaction. Closing is delegated
 * to the supplied callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import fleet.kernel.Transactor
import java.awt.Window
import org.jetbrains.crystal.WindowDescriptor

internal class WindowDescriptorImpl(
  private val entity: WindowEntity,
  private val state: WindowState,
  private val scope: FrameWindowScope,
  private val transactor: Transactor,
  private val closeCallback: () -> Unit,
) : WindowDescriptor {

  override val size: DpSize
    get() = state.size
  override val position: WindowPosition
    get() = state.position
  override val window: Window
    get() = scope.window
  override val isFocused: Boolean
    get() = entity.isFocused
  override var isVisible: Boolean
    get() = entity.isVisible
    set(value) {
      // The getter may still return the old value until this change commits.
      transactor.changeAsync {
        entity.setVisible(value)
      }
    }

  override fun close() {
    closeCallback.invoke()
  }
}
