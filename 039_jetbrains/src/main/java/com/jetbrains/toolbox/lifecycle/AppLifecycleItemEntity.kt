/*
 * Models a named app lifecycle item as a rhizomedb entity, with its name and an auto-restart flag
 * held in transient attributes. The companion's helpers need a ChangeScope to create items;
 * createIfDoesNotExist first runs the findByName index lookup and only then calls new.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

class AppLifecycleItemEntity(override val eid: Int) : Entity {
  val name: String by nameAttr
  val preventsAutoRestart: Boolean by preventsAutoRestartAttr

  companion object : EntityType<AppLifecycleItemEntity>(AppLifecycleItemEntity::class, ::AppLifecycleItemEntity) {
    /**
     * Indexing the name is what lets findByName query entities by name value.
     */
    private val nameAttr = requiredTransient<String>("name", Indexing.INDEXED)
    private val preventsAutoRestartAttr = requiredTransient<Boolean>("preventsAutoRestart")


    context(_: ChangeScope)
    fun new(name: String, preventsAutoRestart: Boolean = false): AppLifecycleItemEntity = new {
      it[nameAttr] = name
      it[preventsAutoRestartAttr] = preventsAutoRestart
    }

    /**
     * @return newly created component or null, if component with provided [name] already exists
     */
    context(_: ChangeScope)
    fun createIfDoesNotExist(name: String, preventsAutoRestart: Boolean = false): AppLifecycleItemEntity? {
      // Any existing match, even several, yields null and nothing is created; calling new directly
      // can still add a second item with the same name.
      if (findByName(name).isNotEmpty()) return null
      return new(name, preventsAutoRestart)
    }

    /**
     * Returns an empty set when no item has this name.
     */
    fun findByName(name: String): Set<AppLifecycleItemEntity> = entities(nameAttr, name)
  }
}
