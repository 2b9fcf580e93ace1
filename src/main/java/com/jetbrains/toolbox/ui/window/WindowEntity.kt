/*
 * Models one window as a database entity, keyed by a unique WindowId. It points to a
 * WindowStateEntity and holds info, content, visibility and focus as transient values. The setters
 * must run inside a ChangeScope. showAndFocus opens its own change, and waitUntilClosed watches
 * whether the entity still exists.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowScope
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import fleet.kernel.change
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.flow.first

class WindowEntity(override val eid: EID) : Entity {
  val id by idAttr

  val state by stateAttr

  val content by contentAttr

  internal val info by infoAttr

  val isVisible by visibleAttr

  val isFocused by focusedAttr

  /**
   * Read from the referenced state entity rather than from an attribute here; setMinimized writes
   * through that same entity.
   */
  val isMinimized get() = state.isMinimized

  /** The app's own standing windows (the main window and the tray widget), as against dialogs and other windows. */
  val isPrimary get() = id == KnownWindowIds.mainWindow || id == KnownWindowIds.trayWidget

  context(_: ChangeScope)
  fun setVisible(visible: Boolean) {
    this@WindowEntity.set(visibleAttr, visible)
  }

  context(_: ChangeScope)
  internal fun setFocused(focused: Boolean) {
    this@WindowEntity.set(focusedAttr, focused)
  }

  context(_: ChangeScope)
  fun setMinimized(minimized: Boolean) {
    state.setMinimized(minimized)
  }

  context(_: ChangeScope)
  /**
   * Creates a separate request entity instead of setting focusedAttr. focusedAttr is written only
   * through setFocused, which the window listener in WindowEntityKt calls on activation events.
   */
  fun requestFocus() {
    WindowFocusRequestEntity.new(this@WindowEntity)
  }

  suspend fun showAndFocus() {
    // All three steps share one transaction, so observers see a window that is un-minimized,
    // visible and asked for focus together.
    change {
      state.setMinimized(false)
      setVisible(true)
      requestFocus()
    }
  }

  /**
   * Suspends until this window's entity is deleted, that is until the window is closed.
   */
  suspend fun waitUntilClosed() {
    // The query reports whether the entity exists, and first completes on the first false value it
    // emits.
    query { exists() }.asValuesFlow().first { !it }
  }

  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {

    private val idAttr = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val stateAttr = requiredRef<WindowStateEntity>("state")
    private val infoAttr = requiredTransient<WindowInfo>("info")
    private val contentAttr = requiredTransient<@Composable WindowScope.(WindowEntity) -> Unit>("content")
    private val visibleAttr = requiredTransient<Boolean>("visible")
    private val focusedAttr = requiredTransient<Boolean>("focused")

    context(_: ChangeScope)
    internal fun create(
      id: WindowId,
      info: WindowInfo,
      stateEntity: WindowStateEntity,
      initialVisible: Boolean,
      content: @Composable WindowScope.(WindowEntity) -> Unit,
    ): WindowEntity = new {
      it[idAttr] = id
      it[infoAttr] = info
      it[contentAttr] = content
      it[visibleAttr] = initialVisible
      // A window created visible also starts marked as focused, and one created hidden starts
      // unfocused, until activation events update the flag.
      it[focusedAttr] = initialVisible
      it[stateAttr] = stateEntity
    }

    /**
     * Looks the window up through the unique id index and returns null when no window with that id
     * exists.
     */
    fun getOrNull(id: WindowId): WindowEntity? = entity(idAttr, id)
  }
}
