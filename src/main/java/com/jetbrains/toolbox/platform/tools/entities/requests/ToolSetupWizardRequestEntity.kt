/*
 * Stores a request to open a tool's setup wizard as a database entity holding one required
 * reference to a ToolInfoEntity, created through request inside a ChangeScope.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolSetupWizardRequestEntity(
  override val eid: Int,
) : Entity {
  val toolInfo: ToolInfoEntity by toolInfoAttr

  companion object : EntityType<ToolSetupWizardRequestEntity>(ToolSetupWizardRequestEntity::class, ::ToolSetupWizardRequestEntity) {
    /**
     * Being required, this reference must be set when the entity is created.
     */
    private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    context(scope: ChangeScope)
    fun request(toolInfo: ToolInfoEntity): ToolSetupWizardRequestEntity {
      // The new block assigns the required reference before the entity exists, so the entity never
      // lacks a tool info.
      return ToolSetupWizardRequestEntity.new {
        it[toolInfoAttr] = toolInfo
      }
    }
  }
}
