/*
 * Stores the most recently fetched marketplace updates as transient entities, each holding the
 * update, its update id and its position in the fetched list. replaceAll swaps the whole set
 * inside a change scope. Readers sort by the stored order to get back the original list order,
 * because entity iteration order is not relied on.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate

internal class MarketplacePluginUpdateEntity(override val eid: Int) : Entity {
    companion object : EntityType<MarketplacePluginUpdateEntity>(
        MarketplacePluginUpdateEntity::class,
        ::MarketplacePluginUpdateEntity
    ) {
        /**
         * Indexed as unique, so each update id may appear on only one stored entity.
         */
        private val updateIdAttr = requiredTransient<String>("updateId", Indexing.UNIQUE)

        private val orderAttr = requiredTransient<Int>("order")

        private val updateAttr = requiredTransient<MarketplacePluginUpdate>("update")

        // Drops all stored updates and stores the given ones, keeping their list order.
        context(_: ChangeScope)
        fun replaceAll(updates: List<MarketplacePluginUpdate>) {
            // Every old entity is deleted first, so the unique update id index holds nothing from
            // the previous list when the new entities are created.
            all().forEach { delete(it) }

            updates.forEachIndexed { index, update ->
                new {
                    it[updateIdAttr] = update.id
                    // Position in the given list. For example, the third update gets 2, and
                    // pluginUpdates sorts on this value.
                    it[orderAttr] = index
                    it[updateAttr] = update
                }
            }
        }
    }

    val order by orderAttr
    val update by updateAttr
}
