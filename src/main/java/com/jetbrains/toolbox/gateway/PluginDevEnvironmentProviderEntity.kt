package com.jetbrains.toolbox.gateway

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.plugins.PluginEntity

/**
 * Links a loaded plugin to the environment provider it supplies. The link goes when its plugin
 * entity is deleted; the provider is kept in memory only.
 */
class PluginDevEnvironmentProviderEntity(override val eid: EID) : Entity {
  val plugin: PluginEntity by pluginAttr
  val provider: DevEnvironmentProvider by providerAttr

  companion object : EntityType<PluginDevEnvironmentProviderEntity>(
    PluginDevEnvironmentProviderEntity::class,
    ::PluginDevEnvironmentProviderEntity,
  ) {
    private val pluginAttr = requiredRef<PluginEntity>("plugin", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val providerAttr = requiredTransient<DevEnvironmentProvider>("provider")

    context(_: ChangeScope)
    fun create(plugin: PluginEntity, provider: DevEnvironmentProvider): PluginDevEnvironmentProviderEntity =
      new {
        it[pluginAttr] = plugin
        it[providerAttr] = provider
      }
  }
}
