/*
 * Stores extra sidebar items as rhizome entities. new writes an item's text, optional icon, screen
 * id and position in one change scope. entities(position) and find(screen) read items back through
 * the indexed position and the unique screen attributes, so find returns at most one item for a
 * screen id.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.ui.images.UiImage

/** An extra item of the main window's sidebar that opens the rhizome-backed screen [screen]. */
class SidebarItemEntity(override val eid: EID) : Entity {
  val text: String by textAttr
  val iconSource: UiImage? by iconAttr
  val screen: String by screenAttr

  enum class PositionToDisplay { AfterRecents }

  companion object : EntityType<SidebarItemEntity>(SidebarItemEntity::class, ::SidebarItemEntity) {
    private val textAttr = requiredTransient<String>("text")
    private val iconAttr = optionalTransient<UiImage>("icon")

    /** One item per screen. */
    private val screenAttr = requiredTransient<String>("screen", Indexing.UNIQUE)
    /**
     * INDEXED lets entities(position) look items up by position; the lambda supplies AfterRecents
     * as the default value.
     */
    private val positionAttr = requiredTransient<PositionToDisplay>("position", Indexing.INDEXED) {
      PositionToDisplay.AfterRecents
    }

    context(_: ChangeScope)
    fun new(
      text: String,
      iconSource: UiImage?,
      screen: String,
      position: PositionToDisplay = PositionToDisplay.AfterRecents,
    ): SidebarItemEntity = new {
      it[textAttr] = text
      // iconAttr is optional, so a null iconSource is allowed here and the item has no icon.
      it[iconAttr] = iconSource
      it[screenAttr] = screen
      it[positionAttr] = position
    }

    /**
     * AfterRecents is the only PositionToDisplay value, so today every item is at this position.
     */
    fun entities(position: PositionToDisplay): Set<SidebarItemEntity> = positionAttr.entities(position)

    /**
     * Null when no item opens this screen.
     */
    fun find(screen: String): SidebarItemEntity? = screenAttr.entity(screen)
  }
}
