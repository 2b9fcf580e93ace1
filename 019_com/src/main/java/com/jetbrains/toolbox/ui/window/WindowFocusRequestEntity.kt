package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * A request to focus one live window, made by [WindowEntity.requestFocus].
 */
class WindowFocusRequestEntity(override val eid: Int) : Entity {

  companion object : EntityType<WindowFocusRequestEntity>(WindowFocusRequestEntity::class, ::WindowFocusRequestEntity) {
    private val targetAttr = requiredRef<WindowEntity>("targetWindow")

    context(_: ChangeScope)
    fun new(window: WindowEntity): WindowFocusRequestEntity = new {
      it[targetAttr] = window
    }
  }

  val targetWindow by targetAttr
}
