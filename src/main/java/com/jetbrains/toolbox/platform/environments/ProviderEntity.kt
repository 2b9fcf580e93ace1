/*
 * Stores a provider as a database entity keyed by a unique ProviderId, with a name that only the
 * entity can read. upsert can be called only inside a ChangeScope; it locates the entity by id and
 * sets its name.
 */
package com.jetbrains.toolbox.platform.environments

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import kotlinx.serialization.builtins.serializer

class ProviderEntity(override val eid: Int) : Entity {
    val id by idAttr
    private val name by nameAttr

    companion object : EntityType<ProviderEntity>(
        ProviderEntity::class,
        ::ProviderEntity,
    ) {
        /**
         * Being unique-indexed is what lets upsert use this attribute as its lookup key.
         */
        private val idAttr = requiredValue("id", ProviderId.serializer(), Indexing.UNIQUE)

        private val nameAttr = requiredValue("name", String.serializer())

        context(_: ChangeScope)
        fun upsert(id: ProviderId, name: String): ProviderEntity {
            return upsert(this, idAttr, id) {
                it.set(nameAttr, name)
            }
        }
    }
}
