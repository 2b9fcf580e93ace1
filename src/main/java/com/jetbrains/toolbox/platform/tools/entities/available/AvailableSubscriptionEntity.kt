/*
 * Stores a subscription record as a database entity, reading its identifier, name, description,
 * sort order and optional icon through properties backed by the companion's attributes. All writes
 * go through the companion's upsert, which must run inside a ChangeScope and is keyed on the
 * unique subscriptionId.
 */
package com.jetbrains.toolbox.platform.tools.entities.available

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.Image

class AvailableSubscriptionEntity(override val eid: Int) : Entity {

  val subscriptionId: String by subscriptionIdAttr
  val name: String by nameAttr
  val description: LocalizableString by descriptionAttr
  val order: Int by orderAttr
  val icon: Image? by iconAttr

  companion object : EntityType<AvailableSubscriptionEntity>(AvailableSubscriptionEntity::class, ::AvailableSubscriptionEntity) {

    /**
     * The unique index makes subscriptionId the lookup key for upsert, so a repeated identifier
     * reuses the existing entity.
     */
    private val subscriptionIdAttr = requiredTransient<String>("subscriptionId", Indexing.UNIQUE)
    private val nameAttr = requiredTransient<String>("name")
    private val descriptionAttr = requiredTransient<LocalizableString>("description")
    private val orderAttr = requiredTransient<Int>("order")
    private val iconAttr = optionalTransient<Image>("icon")

    context(_: ChangeScope)
    fun upsert(subscriptionId: String, name: String, description: LocalizableString, order: Int, icon: Image?): AvailableSubscriptionEntity =
      upsert(this@Companion, subscriptionIdAttr, subscriptionId) {
        it[subscriptionIdAttr] = subscriptionId
        it[nameAttr] = name
        it[descriptionAttr] = description
        it[orderAttr] = order
        it[iconAttr] = icon
      }
  }
}
