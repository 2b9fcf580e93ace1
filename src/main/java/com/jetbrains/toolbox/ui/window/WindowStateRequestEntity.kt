/*
 * Carries pending changes for a live window: a requested position, size, placement and minimized
 * flag, with at most one request per WindowEntity. Fields are optional, so only the parts a caller
 * asked for are set. A second setter call before the request is consumed overwrites the first
 * value. WindowStateRequestWorker watches requests for its window, copies the set fields into the
 * Compose WindowState inside an effect, and deletes the request.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

class WindowStateRequestEntity(override val eid: Int) : Entity {

  companion object : EntityType<WindowStateRequestEntity>(WindowStateRequestEntity::class, ::WindowStateRequestEntity) {

    /**
     * RefFlags.UNIQUE allows only one request per window, so entity(targetAttr, window) in
     * getOrCreate finds the existing one.
     */
    private val targetAttr = requiredRef<WindowEntity>("targetWindow", RefFlags.UNIQUE)
    /**
     * Null means no change was requested for that field. The attributes are transient, unlike the
     * durable ones on WindowStateEntity.
     */
    private val positionAttr = optionalTransient<WindowPosition>("position")
    private val sizeAttr = optionalTransient<DpSize>("size")
    private val placementAttr = optionalTransient<WindowPlacement>("placement")
    private val minimizedAttr = optionalTransient<Boolean>("minimized")

    context(_: ChangeScope)
    /**
     * For example, setSize followed by setPosition before the worker runs leaves both values on a
     * single entity.
     */
    fun getOrCreate(window: WindowEntity): WindowStateRequestEntity {
      return entity(targetAttr, window) ?: new {
        it[targetAttr] = window
      }
    }
  }

  val targetWindow by targetAttr

  /**
   * requested position of the window.
   */
  val position by positionAttr

  /**
   * requested size of the window.
   */
  val size by sizeAttr

  /**
   * requested placement of the window.
   */
  val placement by placementAttr

  /**
   * Requested minimized state of the window.
   */
  val isMinimized by minimizedAttr

  context(_: ChangeScope)
  fun setSize(size: DpSize) {
    this[sizeAttr] = size
  }

  context(_: ChangeScope)
  fun setPosition(position: WindowPosition) {
    this[positionAttr] = position
  }

  context(_: ChangeScope)
  fun setPlacement(placement: WindowPlacement) {
    this[placementAttr] = placement
  }

  context(_: ChangeScope)
  fun setMinimized(minimized: Boolean) {
    this[minimizedAttr] = minimized
  }
}

// Applies pending state requests aimed at this window and removes them once handled.
@Composable
internal fun WindowStateRequestWorker(windowId: WindowId, windowState: WindowState) {
    // Keyed by windowId, so the query is set up for the window this composable serves.
    DatabaseEffect(windowId) {
        // launchOnEach runs the block for each request entity matching the filter, including ones
        // created later.
        each(WindowStateRequestEntity)
            .filter { entity: WindowStateRequestEntity ->
                entity.targetWindow.id == windowId
            }.launchOnEach { request ->
                change {
                    // Values are copied into locals before delete(request), so the effect does not
                    // read attributes of a deleted entity.
                    val newPosition = request.position
                    val newSize = request.size
                    val newPlacement = request.placement
                    val newIsMinimized = request.isMinimized
                    effect {
                        // Only fields that were requested are applied, and a null leaves that part
                        // of windowState as it is.
                        newPosition?.let { windowState.position = it }
                        newSize?.let { windowState.size = it }
                        newPlacement?.let { windowState.placement = it }
                        newIsMinimized?.let { windowState.isMinimized = it }
                    }
                    // Removing the request lets the next setter call create a fresh one through
                    // getOrCreate, which this query then picks up again.
                    delete(request)
                }
            }
    }
}
