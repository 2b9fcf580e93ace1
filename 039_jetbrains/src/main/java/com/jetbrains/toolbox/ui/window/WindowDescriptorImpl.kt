/*
 * Exposes one platform window through the WindowDescriptor interface by reading live values from
 * three sources: identity, focus and visibility from the window entity, size and position from the
 * Compose WindowState, and the AWT window from the frame scope. Closing is delegated entirely to
 * the supplied callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import com.jetbrains.toolbox.desktop.window.WindowId

import fleet.kernel.Transactor

import java.awt.Window

import org.jetbrains.crystal.WindowDescriptor

/**
 * Provides a few common properties of a platform window
 */
internal class WindowDescriptorImpl(
  private val entity: WindowEntity,
  private val state: WindowState,
  private val scope: FrameWindowScope,
  private val transactor: Transactor,
  private val closeCallback: () -> Unit
) : WindowDescriptor {

  override val id: WindowId
    get() {
      return entity.id
    }

  override val size: DpSize
    get() {
      return state.size
    }

  override val position: WindowPosition
    get() {
      return state.position
    }

  override val window: Window
    get() {
      return scope.window
    }

  override val isFocused: Boolean
    get() {
      return entity.isFocused
    }

  override var isVisible: Boolean
    get() {
      return entity.isVisible
    }
    set(value) {
      // Visibility is not written to the entity directly but passed to the transactor's
      // changeAsync, while the getter reads the entity.
      transactor.changeAsync { entity.setVisible(value) }
    }

  override fun close() {
    closeCallback()
  }
}
