/*
 * Tracks plugin ids in transient entities, each with a flag for whether an external policy allows
 * it. create and setAllowedByExternalPolicy write within a change. find resolves an id through the
 * unique index.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class PluginEntity(override val eid: EID) : Entity {

    val pluginId: String by Companion.pluginIdAttr

    val allowedByExternalPolicy: Boolean by Companion.allowedByExternalPolicyAttr

    context(_: ChangeScope)
    /**
     * Mutates an existing entity in place, so it needs a ChangeScope like create.
     */
    fun setAllowedByExternalPolicy(value: Boolean) {
        this[allowedByExternalPolicyAttr] = value
    }

    companion object : EntityType<PluginEntity>(PluginEntity::class, ::PluginEntity) {
        /**
         * Transient, unlike the durable description attributes. Its unique index backs find.
         */
        private val pluginIdAttr = requiredTransient<String>("pluginId", Indexing.UNIQUE)

        // Plugins are allowed unless an external policy says otherwise
        private val allowedByExternalPolicyAttr = requiredTransient<Boolean>("allowedByExternalPolicy") { true }

        context(_: ChangeScope)
        /**
         * Creates a new entity without calling find first, unlike upsert in
         * PluginDescriptionEntity.
         */
        fun create(pluginId: String, allowedByExternalPolicy: Boolean): PluginEntity =
            new {
                it[pluginIdAttr] = pluginId
                it[allowedByExternalPolicyAttr] = allowedByExternalPolicy
            }

        fun find(pluginId: String) = entity(pluginIdAttr, pluginId)
    }
}
