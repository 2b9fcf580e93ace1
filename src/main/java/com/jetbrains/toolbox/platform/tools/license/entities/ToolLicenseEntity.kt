/*
 * Links each tool info entity to a license type in a rhizomedb store. Use new inside a change
 * scope to create the link. Use setLicenseType with a later scope to change the type.
 * findByToolInfo looks the link up by its tool reference.
 */
package com.jetbrains.toolbox.platform.tools.license.entities

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolLicenseEntity(override val eid: Int) : Entity {

  val toolInfo: ToolInfoEntity by toolInfoAttr
  val licenseType: LicenseType by licenseTypeAttr

  enum class LicenseType {
    NON_COMMERCIAL,
    FALLBACK,
    GENERAL,
  }

  fun setLicenseType(scope: ChangeScope, licenseType: LicenseType) {
    scope.set(this, licenseTypeAttr, licenseType)
  }

  companion object : EntityType<ToolLicenseEntity>(ToolLicenseEntity::class, ::ToolLicenseEntity) {
    /**
     * UNIQUE lets at most one license entity reference a given tool info, so findByToolInfo can
     * return a single entity or null.
     */
    private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val licenseTypeAttr = requiredTransient<LicenseType>("licenseType")

    context(scope: ChangeScope)
    fun new(toolInfo: ToolInfoEntity, licenseType: LicenseType): ToolLicenseEntity {
      return new {
        it[toolInfoAttr] = toolInfo
        it[licenseTypeAttr] = licenseType
      }
    }

    fun findByToolInfo(toolInfo: ToolInfoEntity): ToolLicenseEntity? {
      return entity(toolInfoAttr, toolInfo)
    }
  }
}
