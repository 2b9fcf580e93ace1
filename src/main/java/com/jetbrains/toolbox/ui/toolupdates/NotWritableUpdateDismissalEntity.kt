/*
 * Durably stores, per channel, the highest dismissed build of a not-writable update. find looks
 * the entity up by channel, and dismiss creates it or raises its build inside a change scope.
 */
package com.jetbrains.toolbox.ui.toolupdates

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.upsert
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.tools.model.ChannelId
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class NotWritableUpdateDismissalEntity(override val eid: Int) : Entity {
  companion object :
    DurableEntityType<NotWritableUpdateDismissalEntity>(
      NotWritableUpdateDismissalEntity::class,
      ::NotWritableUpdateDismissalEntity
    ) {

    /**
     * Unique indexing allows at most one entity per channel, so find returns a single entity and
     * upsert updates that same one.
     */
    private val channelIdAttr = requiredValue("channelId", ChannelId.serializer(), Indexing.UNIQUE)
    private val buildNumberAttr = requiredValue("buildNumber", BuildNumber.serializer())

    fun find(channelId: ChannelId): NotWritableUpdateDismissalEntity? =
      channelIdAttr.entity(channelId)

    context(_: ChangeScope)
    fun dismiss(
      channelId: ChannelId,
      buildNumber: BuildNumber,
    ): NotWritableUpdateDismissalEntity {
      // An existing dismissal already covering this build (or a newer one) is kept as is
      val existing = find(channelId)
      // For example, a stored build 241.5 and a new dismissal for 241.3 return the stored entity
      // unchanged, while 241.7 overwrites it.
      if (existing != null && existing.buildNumber >= buildNumber) return existing
      return upsert(channelIdAttr, channelId) {
        it[buildNumberAttr] = buildNumber
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
    }
  }

  val buildNumber: BuildNumber by buildNumberAttr
}
