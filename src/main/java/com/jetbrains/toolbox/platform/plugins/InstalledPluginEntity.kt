/*
 * Keeps one database entity per installed plugin, keyed by its xmlId string. Lookups and the map
 * of all plugins only read; put and remove need a ChangeScope.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class InstalledPluginEntity(override val eid: Int): Entity {
  companion object: EntityType<InstalledPluginEntity>(InstalledPluginEntity::class, ::InstalledPluginEntity) {
    /**
     * The unique index lets find resolve an id to at most one entity.
     */
    private val xmlIdAttr = requiredTransient<String>("xmlId", Indexing.UNIQUE)
    private val pluginAttr = requiredTransient<InstalledPlugin>("plugin")

    fun find(xmlId: String): InstalledPluginEntity? = xmlIdAttr.entity(xmlId)

    /**
     * Rebuilds each PluginId from its stored string; unique ids mean no map key collides.
     */
    fun installedById(): Map<PluginId, InstalledPlugin> {
      return all().associate { PluginId(it.xmlId) to it.plugin }
    }

    context(_: ChangeScope)
    fun put(plugin: InstalledPlugin) {
      // Reusing a found entity makes put replace the stored plugin rather than add a duplicate.
      val existing = find(plugin.xmlId.id)
      if (existing == null) {
        InstalledPluginEntity.new {
          it.set(xmlIdAttr, plugin.xmlId.id)
          it.set(pluginAttr, plugin)
        }
      }
      else {
        set(existing, pluginAttr, plugin)
      }
    }

    context(_: ChangeScope)
    fun remove(xmlId: String) {
      // An id with no entity is ignored.
      find(xmlId)?.let { delete(it) }
    }
  }

  val xmlId: String by xmlIdAttr
  val plugin: InstalledPlugin by pluginAttr
}
