/*
 * Keeps one durable marker entity that records whether chat migration has finished. Code inside a
 * change scope calls markMigrationDone, which gets or creates the marker through
 * ensureChatMigration and then sets done to true.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.shared

class ChatMigrationEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<ChatMigrationEntity>(
    ChatMigrationEntity::class,
    ::ChatMigrationEntity
  ) {
    private val DoneAttr = requiredValue<Boolean>("done")

    // Returns the single migration marker, creating it in shared state if it does not exist yet.
    fun ChangeScope.ensureChatMigration(): ChatMigrationEntity =
      singleOrNull() ?: shared {
        new {
          // A freshly created marker starts as not done, so migration reads as pending until
          // markMigrationDone runs.
          it[DoneAttr] = false
          // The toolbox storage key tags which durable storage the marker belongs to.
          it[Durable.storageKeyAttr] = toolboxStorageKey
        }
      }

    fun ChangeScope.markMigrationDone() {
      ensureChatMigration()[DoneAttr] = true
    }
  }

  val done: Boolean by DoneAttr
}
