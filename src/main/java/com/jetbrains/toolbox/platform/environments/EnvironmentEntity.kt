/*
 * Stores an environment as a database entity keyed by a unique EnvironmentId, with a name and a
 * reference to its provider entity. The companion declares these attributes, and its upsert writes
 * all three within one ChangeScope.
 */
package com.jetbrains.toolbox.platform.environments

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import kotlinx.serialization.builtins.serializer
import kotlin.uuid.Uuid

class EnvironmentEntity(override val eid: Int) : Entity {
    val id by idAttr
    val name by nameAttr
    val provider by providerAttr

    /**
     * True only when the provider's id text is "local", because ProviderId equality compares the
     * wrapped strings.
     */
    val isLocal: Boolean
        get() = provider.id == LOCAL_PROVIDER_ID

    companion object : EntityType<EnvironmentEntity>(
        EnvironmentEntity::class,
        ::EnvironmentEntity
    ) {
        /**
         * The unique index lets upsert find an existing entity by id. The lambda supplies a UUID
         * v7 when no id is given.
         */
        private val idAttr = requiredValue("id", EnvironmentId.serializer(), Indexing.UNIQUE) { EnvironmentId(Uuid.generateV7()) }

        private val nameAttr = requiredValue("name", String.serializer())

        private val providerAttr = requiredRef<ProviderEntity>("provider")

        context(_: ChangeScope)
        fun upsert(id: EnvironmentId, name: String, provider: ProviderEntity): EnvironmentEntity {
            return upsert(this, idAttr, id) {
                it.set(nameAttr, name)
                it.set(providerAttr, provider)
            }
        }

        private val LOCAL_PROVIDER_ID = ProviderId("local")
    }
}
