/*
 * Holds the stored state of one window per WindowId: size, position, placement, minimized flag,
 * and three time markers. getOrCreate looks a state up by id or creates one with defaults. The
 * size, position, placement and minimized setters check whether a WindowEntity with the same id
 * exists. If it does, they write a WindowStateRequestEntity, which WindowStateRequestWorker
 * applies to the live Compose WindowState. If it does not, they store the value here directly.
 * updateFromCompose and the time setters always write here directly, and every mutation needs a
 * ChangeScope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSizeSerializer
import com.jetbrains.toolbox.ui.rhizome.serialization.WindowPlacementSerializer
import com.jetbrains.toolbox.ui.rhizome.serialization.WindowPositionSerializer
import fleet.kernel.DurableEntityType
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

class WindowStateEntity(override val eid: Int) : Entity {

  companion object : DurableEntityType<WindowStateEntity>(WindowStateEntity::class, ::WindowStateEntity) {

    /**
     * The UNIQUE index makes entity(idAttr, id) resolve to at most one state per WindowId, which
     * both lookups in this companion rely on.
     */
    private val idAttr = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val sizeAttr = requiredValue("size", DpSizeSerializer)
    private val positionAttr = requiredValue("position", WindowPositionSerializer)
    private val placementAttr = requiredValue("placement", WindowPlacementSerializer)
    private val minimizedAttr = requiredValue("minimized", Boolean.serializer())
    private val minimizedAtAttr = requiredValue("minimizedAt", Instant.serializer())
    private val deactivatedAtAttr = requiredValue("deactivatedAt", Instant.serializer())
    private val closedAtAttr = requiredValue("closedAt", Instant.serializer())

    context(_: ChangeScope)
    internal fun getOrCreate(id: WindowId): WindowStateEntity {
      // Lookup comes first, so repeated calls with one id return the same entity. Every attribute
      // is required and must be set here. The time markers start at DISTANT_PAST, the same value
      // resetTimeMarkers restores.
      return entity(idAttr, id) ?: new {
        it[idAttr] = id
        it[sizeAttr] = DpSize.Zero
        it[placementAttr] = WindowPlacement.Floating
        it[positionAttr] = WindowPosition.PlatformDefault
        it[minimizedAttr] = false
        it[minimizedAtAttr] = Instant.DISTANT_PAST
        it[deactivatedAtAttr] = Instant.DISTANT_PAST
        it[closedAtAttr] = Instant.DISTANT_PAST
      }
    }

    /**
     * Read-only counterpart of getOrCreate: it needs no ChangeScope and returns null instead of
     * creating.
     */
    fun getOrNull(id: WindowId): WindowStateEntity? = entity(idAttr, id)
  }

  /**
   * Id of the window.
   */
  val id by idAttr

  /**
   * Current size of the window.
   * When there is an existing window with the provided [id], the setters of this entity
   * forward the change to [WindowStateRequestEntity] instead of storing it here.
   */
  val size by sizeAttr

  /**
   * Current position of the window.
   */
  val position by positionAttr

  /**
   * Current placement of the window.
   */
  val placement by placementAttr

  val isMinimized by minimizedAttr

  /**
   * the time when the window was minimized
   */
  val minimizedAt by minimizedAtAttr

  private val deactivatedAt by deactivatedAtAttr

  /**
   * the time when the window was closed
   */
  val closedAt by closedAtAttr

  context(_: ChangeScope)
  fun setSize(size: DpSize) {
    // Dp.Unspecified is NaN, so a size such as DpSize(800.dp, Dp.Unspecified) throws
    // IllegalArgumentException before anything is stored or requested.
    require(!(size.width.value.isNaN() || size.height.value.isNaN())) {
      "Size must be specified (is $size)"
    }

    // With a live window, the change becomes a request and sizeAttr stays unchanged until Compose
    // reports back through updateFromCompose.
    val window = WindowEntity.getOrNull(id)
    if (window != null) {
      WindowStateRequestEntity.getOrCreate(window).setSize(size)
    }
    else {
      this[sizeAttr] = size
    }
  }

  context(_: ChangeScope)
  fun setPosition(position: WindowPosition) {
    // Only Absolute positions are checked. PlatformDefault and Aligned pass, while an Absolute
    // position with a NaN coordinate throws.
    require((position !is WindowPosition.Absolute) || !(position.x.value.isNaN() || position.y.value.isNaN())) {
      "Absolute position must be specified (is $position)"
    }

    val window = WindowEntity.getOrNull(id)
    if (window != null) {
      WindowStateRequestEntity.getOrCreate(window).setPosition(position)
    }
    else {
      this[positionAttr] = position
    }
  }

  context(_: ChangeScope)
  fun setPlacement(placement: WindowPlacement) {
    val window = WindowEntity.getOrNull(id)
    if (window != null) {
      WindowStateRequestEntity.getOrCreate(window).setPlacement(placement)
    }
    else {
      this[placementAttr] = placement
    }
  }

  context(_: ChangeScope)
  fun setMinimized(minimized: Boolean) {
    val window = WindowEntity.getOrNull(id)
    if (window != null) {
      WindowStateRequestEntity.getOrCreate(window).setMinimized(minimized)
    }
    else {
      this[minimizedAttr] = minimized
    }
  }

  /**
   * Builds a new Compose WindowState from the stored values on each call, so later edits to it do
   * not reach this entity.
   */
  fun toCompose(): WindowState =
    WindowState(placement = placement, isMinimized = isMinimized, position = position, size = size)

  context(_: ChangeScope)
  /**
   * Writes the attributes directly instead of calling the setters, so state coming from Compose is
   * recorded without creating a request that would be pushed back to the same window.
   */
  fun updateFromCompose(state: WindowState) {
    this[placementAttr] = state.placement
    this[minimizedAttr] = state.isMinimized
    this[positionAttr] = state.position
    this[sizeAttr] = state.size
  }

  context(_: ChangeScope)
  fun setClosedTime(time: Instant) {
    this[closedAtAttr] = time
  }

  context(_: ChangeScope)
  fun setDeactivatedTime(time: Instant) {
    this[deactivatedAtAttr] = time
  }

  context(_: ChangeScope)
  fun setMinimizedTime(time: Instant) {
    this[minimizedAtAttr] = time
  }

  context(_: ChangeScope)
  /**
   * Puts all three markers back to DISTANT_PAST, matching a freshly created entity.
   */
  fun resetTimeMarkers() {
    this[minimizedAtAttr] = Instant.DISTANT_PAST
    this[deactivatedAtAttr] = Instant.DISTANT_PAST
    this[closedAtAttr] = Instant.DISTANT_PAST
  }
}
