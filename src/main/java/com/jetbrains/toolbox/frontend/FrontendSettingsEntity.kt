package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

/**
 * Entity that stores local frontend process settings.
 *
 * This entity is NOT shared.
 */
class FrontendSettingsEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<FrontendSettingsEntity>(
    FrontendSettingsEntity::class,
    ::FrontendSettingsEntity
  ) {
    /**
     * Whether the local UI process is allowed to run.
     */
    private val AllowFrontendProcessAttr: Required<Boolean> = requiredValue("allowFrontendProcess", Boolean.serializer())

    /**
     * Creates the entity if it doesn't exist, then sets the value.
     */
    fun setAllowFrontendProcess(scope: ChangeScope, value: Boolean) {
      // The required attribute and the storage key must be set when the entity is created. The
      // storage key makes it persist in toolbox storage.
      val entity = singleOrNull() ?: with(scope) { new {
        it.set(AllowFrontendProcessAttr, value)
        it.set(Durable.storageKeyAttr, toolboxStorageKey)
      } }
      // This applies the value to an existing entity too; for a new one it only repeats the value
      // set above.
      scope.set(entity, AllowFrontendProcessAttr, value)
    }

    /**
     * Gets the current value from the settings entity.
     * Returns false if no settings entity exists (default disabled).
     */
    fun getAllowFrontendProcess(): Boolean {
      // With no entity the process is disallowed until setAllowFrontendProcess runs.
      return singleOrNull()?.allowFrontendProcess ?: false
    }
  }

  val allowFrontendProcess: Boolean by AllowFrontendProcessAttr
}
