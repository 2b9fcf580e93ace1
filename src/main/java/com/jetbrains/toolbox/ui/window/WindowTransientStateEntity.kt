package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId

internal class WindowTransientStateEntity(override val eid: EID) : Entity {
    companion object : EntityType<WindowTransientStateEntity>(
        WindowTransientStateEntity::class,
        ::WindowTransientStateEntity
    ) {
        /**
         * Unique index, so there is at most one entity per window id for getOrNull to find.
         */
        private val idAttr = requiredTransient<WindowId>("id", Indexing.UNIQUE)

        private val saveableMapAttr = requiredTransient<Map<String, List<Any>>>("saveableMap")

        context(_: ChangeScope)
        fun getOrCreate(id: WindowId): WindowTransientStateEntity {
            // Reuses an existing entity. A new one starts with an empty map because that attribute
            // is required.
            return getOrNull(id) ?: new {
                it[idAttr] = id
                it[saveableMapAttr] = emptyMap()
            }
        }

        fun getOrNull(id: WindowId): WindowTransientStateEntity? {
            return idAttr.entity(id)
        }

        /**
         * A missing entity gives an empty map and creates nothing, so this needs no change scope.
         */
        fun loadState(id: WindowId): Map<String, List<Any>> {
            return getOrNull(id)?.saveableMap ?: emptyMap()
        }
    }

    val id: WindowId by idAttr

    val saveableMap: Map<String, List<Any>> by saveableMapAttr

    context(_: ChangeScope)
    fun setSaveableMap(map: Map<String, List<Any>>) {
        // Replaces the whole map; entries are not merged.
        this[saveableMapAttr] = map
    }
}
