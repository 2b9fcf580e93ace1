package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/** An item of the tray icon's context menu, registered with the UI module's entity types. */
class TrayContextMenuItemEntity(override val eid: EID) : Entity {
  companion object : EntityType<TrayContextMenuItemEntity>(TrayContextMenuItemEntity::class, ::TrayContextMenuItemEntity)
}
