package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getOptional
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

/** An entity which deletes another entity when it is deleted. */
class Retractor(override val eid: EID) : Entity {

    companion object : DurableEntityType<Retractor>(Retractor::class, ::Retractor) {
        /**
         * Deleting the "by" entity deletes this Retractor, and that deletion then cascades to the
         * "what" entity.
         */
        private val byAttr = requiredRef<Entity>("by", RefFlags.CASCADE_DELETE_BY)
        private val whatAttr = requiredRef<Entity>("what", RefFlags.CASCADE_DELETE)

        /** Deletes [what] when the [Retractor] is deleted, and the Retractor is deleted by the entity from which
         * this extension function is called. */
        fun Entity.cascadeDelete(scope: ChangeScope, what: Entity) {
            with(scope) { Retractor.new {
                it[byAttr] = this@cascadeDelete
                it[whatAttr] = what
                // The Retractor takes the storage key of the entity that owns it, or none if that
                // entity has no storage key.
                it[Durable.storageKeyAttr] = this@cascadeDelete.getOptional(Durable.storageKeyAttr)
            } }
        }
    }

}
