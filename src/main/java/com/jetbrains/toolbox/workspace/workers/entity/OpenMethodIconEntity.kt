/*
 * Stores one icon per open method id as a standalone entity, so the icon can be found by id
 * without the open method entity. upsert writes it inside a change scope, and getIcon reads it
 * back.
 */
package com.jetbrains.toolbox.workspace.workers.entity

import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer

class OpenMethodIconEntity(override val eid: Int) : Entity {
  val icon: ImageId
    get() = this[iconAttr]

  companion object : EntityType<OpenMethodIconEntity>(OpenMethodIconEntity::class, ::OpenMethodIconEntity) {
    /**
     * UNIQUE indexing lets upsert find an existing entity by id and lets entity() look it up, so
     * at most one icon exists per id.
     */
    private val openMethodIdAttr = requiredValue("open-method-id", OpenMethodId.serializer(), Indexing.UNIQUE)

    private val iconAttr = requiredValue("icon", PersistentImageIdSerializer())

    context(scope: ChangeScope)
    fun upsert(id: OpenMethodId, icon: ImageId): OpenMethodIconEntity = scope.upsert(this, openMethodIdAttr, id) {
      it.set(iconAttr, icon)
      it.set(openMethodIdAttr, id)
    }

    fun getIcon(id: OpenMethodId): ImageId? {
      // Null when no entity carries this id.
      return entity(openMethodIdAttr, id)?.icon
    }
  }
}
