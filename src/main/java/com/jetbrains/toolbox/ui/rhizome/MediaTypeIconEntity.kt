package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.ui.images.UiImage

/** The icon of a media type (a language, a file kind), by its key. */
class MediaTypeIconEntity(override val eid: EID) : Entity {
  val key: String by keyAttr
  val icon: UiImage by iconAttr

  companion object : EntityType<MediaTypeIconEntity>(MediaTypeIconEntity::class, ::MediaTypeIconEntity) {
    private val keyAttr = requiredTransient<String>("key", Indexing.UNIQUE)
    private val iconAttr = requiredTransient<UiImage>("icon")

    /** Null when no icon is known for [key]. */
    fun findIcon(key: String): UiImage? = keyAttr.entity(key)?.icon

    context(_: ChangeScope)
    fun new(key: String, icon: UiImage): MediaTypeIconEntity = new {
      it[keyAttr] = key
      it[iconAttr] = icon
    }
  }
}
