package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/** The content of the kitchen sink's rhizome page, as one entity that a frontend dialog can show. */
class KitchenSinkRhizomeContentEntity(override val eid: EID) : Entity {
  companion object : EntityType<KitchenSinkRhizomeContentEntity>(
    KitchenSinkRhizomeContentEntity::class,
    ::KitchenSinkRhizomeContentEntity,
  ) {
    /** The one content entity, created on first use. */
    context(_: ChangeScope)
    fun getOrCreate(): KitchenSinkRhizomeContentEntity = singleOrNull() ?: new()
  }
}
