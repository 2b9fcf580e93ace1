/*
 * Keeps one durable description record per plugin id string and exposes its description. The
 * unique index on pluginId lets find return the matching entity or null. Inside a change, upsert
 * either creates the record or overwrites only its description.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class PluginDescriptionEntity(override val eid: EID) : Entity {

    /**
     * Private because callers reach entities through find by id rather than reading the id back.
     */
    private val pluginId: String by Companion.pluginIdAttr

    val description: PluginDescription by Companion.descriptionAttr

    companion object : DurableEntityType<PluginDescriptionEntity>(PluginDescriptionEntity::class, ::PluginDescriptionEntity) {
        private val pluginIdAttr = requiredValue("pluginId", String.serializer(), Indexing.UNIQUE)
        private val descriptionAttr = requiredValue("description", PluginDescription.serializer())

        fun find(pluginId: String) = entity(pluginIdAttr, pluginId)

        context(_: ChangeScope)
        /**
         * Requires a ChangeScope context, so it can only run inside a database change.
         */
        fun upsert(pluginId: String, description: PluginDescription) {
            val entity = find(pluginId)
            if (entity == null) {
                new {
                    it[pluginIdAttr] = pluginId
                    it[descriptionAttr] = description
                    // Set only on creation, so the record goes into the toolbox durable storage.
                    it[Durable.storageKeyAttr] = toolboxStorageKey
                }
            } else {
                // Existing record: only the description is replaced; pluginId and storage key stay
                // as first written.
                entity[descriptionAttr] = description
            }
        }
    }
}
