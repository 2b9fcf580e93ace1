/*
 * Keeps a transient, ordered snapshot of marketplace plugins in the entity database; replaceAll
 * deletes every existing entity, then creates one per plugin.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete

internal class MarketplacePluginEntity(override val eid: EID) : Entity {
  val order: Int by orderAttr
  val plugin: MarketplacePlugin by pluginAttr

  companion object : EntityType<MarketplacePluginEntity>(
    MarketplacePluginEntity::class, { MarketplacePluginEntity(it) }) {

    private val xmlIdAttr = requiredTransient<String>("xmlId", Indexing.UNIQUE)
    private val orderAttr = requiredTransient<Int>("order")
    private val pluginAttr = requiredTransient<MarketplacePlugin>("plugin")

    context(_: ChangeScope)
    fun replaceAll(plugins: List<MarketplacePlugin>) {
      // Clearing first keeps stale plugins from an earlier list out and frees their unique xmlId
      // values.
      this@Companion.all().forEach { delete(it) }

      plugins.forEachIndexed { idx, plugin ->
        MarketplacePluginEntity.new {
          it[xmlIdAttr] = plugin.xmlId.id
          // The list index becomes the order, so the third plugin gets 2 and the original sequence
          // can be restored.
          it[orderAttr] = idx
          it[pluginAttr] = plugin
        }
      }
    }
  }
}
