/*
 * Defines database entities for named lifecycle items, each holding a name and a flag for whether
 * it prevents automatic restart. Creation and lookup go through the companion object.
 * createIfDoesNotExist checks findByName and then delegates to createWithName, and both creators
 * need a ChangeScope context.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

class AppLifecycleItemEntity(override val eid: EID) : Entity {
    companion object : EntityType<AppLifecycleItemEntity>(AppLifecycleItemEntity::class, ::AppLifecycleItemEntity) {
        /**
         * Indexed so that findByName can look up entities by this value.
         */
        private val nameAttr = requiredTransient<String>("name", Indexing.INDEXED)
        private val preventsAutoRestartAttr = requiredTransient<Boolean>("preventsAutoRestart")

        context(_: ChangeScope)
        fun createWithName(name: String, preventsAutoRestart: Boolean = false): AppLifecycleItemEntity {
            return new {
                it[nameAttr] = name
                it[preventsAutoRestartAttr] = preventsAutoRestart
            }
        }

        context(_: ChangeScope)
        fun createIfDoesNotExist(name: String,  preventsAutoRestart: Boolean = false): AppLifecycleItemEntity? {
            // Returns null when any entity already has this name. createWithName does no such
            // check, so calling it directly can produce several entities with the same name.
            if (findByName(name).isNotEmpty()) return null
            return createWithName(name, preventsAutoRestart)
        }

        fun findByName(name: String): Set<AppLifecycleItemEntity> = entities(nameAttr, name)
    }

    val name: String by nameAttr

    val preventsAutoRestart: Boolean by preventsAutoRestartAttr
}
