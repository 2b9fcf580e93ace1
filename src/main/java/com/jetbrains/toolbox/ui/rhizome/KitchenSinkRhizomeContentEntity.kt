package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

/** The content of the kitchen sink's rhizome page, as one entity that a frontend dialog can show. */
class KitchenSinkRhizomeContentEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<KitchenSinkRhizomeContentEntity>(
    KitchenSinkRhizomeContentEntity::class,
    ::KitchenSinkRhizomeContentEntity,
  ) {
    /** The one content entity, created on first use; shared, so the frontend process can show it too. */
    context(scope: ChangeScope)
    fun getOrCreate(): KitchenSinkRhizomeContentEntity = singleOrNull() ?: scope.shared { new() }
  }
}
