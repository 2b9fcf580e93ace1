/*
 * Keeps a durable record, in the entity database, that a given account dismissed a given
 * promotion. Lookup goes through the indexed promotion id and then filters by account in memory.
 * Creation must run inside a ChangeScope and returns a matching record when one exists.
 */
package com.jetbrains.toolbox.promotions.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.promotions.PromotionId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

data class PromotionDismissalEntity(override val eid: EID) : Entity {
  /**
   * Read only by find to compare accounts; it is backed by the attribute declared in the
   * companion.
   */
  private val accountId by accountIdAttr

  companion object : DurableEntityType<PromotionDismissalEntity>(
    PromotionDismissalEntity::class,
    ::PromotionDismissalEntity
  ) {
    /**
     * Indexed so find can fetch candidates by promotion id alone.
     */
    private val promotionIdAttr = requiredValue("promotionId", PromotionId.serializer(), Indexing.INDEXED)
    private val accountIdAttr = requiredValue("accountId", String.serializer())

    /**
     * Several accounts can share one promotion id, so this returns the first candidate whose
     * account matches, or null when none does.
     */
    fun find(promotionId: PromotionId, accountId: String): PromotionDismissalEntity? =
      entities(promotionIdAttr, promotionId).firstOrNull { it.accountId == accountId }

    // Reuses an existing dismissal for the same promotion and account instead of creating a duplicate
    context(_: ChangeScope)
    fun create(promotionId: PromotionId, accountId: String): PromotionDismissalEntity =
      find(promotionId, accountId) ?: new {
        it[promotionIdAttr] = promotionId
        it[accountIdAttr] = accountId
        // Assigns toolboxStorageKey as the entity's durable storage key.
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
  }
}
