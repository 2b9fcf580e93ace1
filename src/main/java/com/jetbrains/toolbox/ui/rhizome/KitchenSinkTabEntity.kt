package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.foundation.layout.PaddingValues
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/** An extra tab of the kitchen sink page: [content] is drawn by its entity renderer. */
class KitchenSinkTabEntity(override val eid: EID) : Entity {
  val name: String by nameAttr
  val type: Type by typeAttr
  val content: Entity by contentAttr

  /** How the tab lays its content out: over the whole section, or padded. */
  sealed class Type {
    data object Fill : Type()

    data class Basic(val paddingValues: PaddingValues) : Type()
  }

  companion object : EntityType<KitchenSinkTabEntity>(KitchenSinkTabEntity::class, ::KitchenSinkTabEntity) {
    private val nameAttr = requiredTransient<String>("name")
    private val typeAttr = requiredTransient<Type>("type") { Type.Fill }
    private val contentAttr = requiredRef<Entity>("content")

    /** A tab named [name] that draws [content] over the whole section. */
    context(_: ChangeScope)
    fun create(name: String, content: Entity): KitchenSinkTabEntity = new {
      it[nameAttr] = name
      it[contentAttr] = content
    }
  }
}
