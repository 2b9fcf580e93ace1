/*
 * Stores each dev environment provider as a database entity holding its plugin id, the provider
 * object and an external-policy flag. create writes all three attributes inside a ChangeScope,
 * taking the id from the provider. find resolves entities through the unique pluginId index, and
 * setAllowedByExternalPolicy changes the flag in a later change scope.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider

class PluginEntity(override val eid: Int) : Entity {
    val pluginId: String by pluginIdAttr
    val provider: DevEnvironmentProvider by providerAttr

    /**
     * Whether this provider is allowed by the external policy. Defaults to `true`.
     */
    val allowedByExternalPolicy: Boolean by allowedByExternalPolicyAttr

    fun setAllowedByExternalPolicy(scope: ChangeScope, value: Boolean) {
        scope[this, allowedByExternalPolicyAttr] = value
    }

    companion object : EntityType<PluginEntity>(PluginEntity::class, ::PluginEntity) {
        /**
         * Unique indexing lets a plugin id resolve to at most one entity.
         */
        private val pluginIdAttr = requiredTransient<String>("pluginId", Indexing.UNIQUE)
        private val providerAttr = requiredTransient<DevEnvironmentProvider>("provider")
        /**
         * The `{ true }` default supplies the value when the flag was never written.
         */
        private val allowedByExternalPolicyAttr = requiredTransient<Boolean>("allowedByExternalPolicy") { true }

        fun create(
            scope: ChangeScope,
            provider: DevEnvironmentProvider,
            allowedByExternalPolicy: Boolean
        ): PluginEntity = scope.new {
            // Copying provider.id.value here keeps both find overloads consistent.
            it[pluginIdAttr] = provider.id.value
            it[providerAttr] = provider
            it[allowedByExternalPolicyAttr] = allowedByExternalPolicy
        }

        fun find(pluginId: String): PluginEntity? =
            pluginIdAttr.entity(pluginId)

        /**
         * Returns null when no entity was created for this provider's id.
         */
        fun find(provider: DevEnvironmentProvider): PluginEntity? =
            find(provider.id.value)
    }
}
