/*
 * Keeps launch restrictions, enterprise configuration and license entities of a tool in step with
 * its description, all inside one change scope. Each function reads the description and the
 * optional set of launch prohibition reasons, then creates, updates or deletes the matching
 * entities. Restrictions are rebuilt from scratch on every call, while configuration and license
 * entities are updated in place when they already exist.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolLaunchRestrictionEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.license.entities.ToolLicenseEntity
import com.jetbrains.toolbox.platform.tools.license.entities.toolLicense
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseType

/**
 * Creates or deletes [ToolLaunchRestrictionEntity] based on enterprise notifications and launch prohibition reasons.
 */
context(_: ChangeScope)
internal fun syncRestrictions(
  toolInfo: ToolInfoEntity,
  tool: ToolDescription,
  restrictions: Set<LaunchRestrictionManager.LaunchProhibitionReason>?,
) {
  // Clearing every old restriction first means repeated calls never pile up duplicates, and
  // reasons that are gone disappear.
  ToolLaunchRestrictionEntity.findAllByToolInfo(toolInfo).forEach { it.delete() }

  val notification = tool.enterprise?.notification

  // A notification adds exactly one message: the "not allowed" text if it has expired, otherwise
  // the deadline text.
  if (notification?.isExpired == true) {
    ToolLaunchRestrictionEntity.new(toolInfo, trl("This IDE version is not allowed in your organization"))
  } else if (notification != null) {
    ToolLaunchRestrictionEntity.new(toolInfo, trl("This IDE version must be updated before the deadline"))
  }

  // A null set of reasons counts as no reasons here and in syncExternalConfig.
  if (restrictions?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE) == true) {
    ToolLaunchRestrictionEntity.new(toolInfo, trl("Configuring by enterprise"))
  }
}

/** Creates, updates, or deletes [ToolConfigurationEntity] based on enterprise configuration state. */
context(_: ChangeScope)
internal fun syncExternalConfig(
  toolInfo: ToolInfoEntity,
  tool: ToolDescription,
  restrictions: Set<LaunchRestrictionManager.LaunchProhibitionReason>?,
) {
  // Without an installed tool, nothing happens and any existing configuration is left untouched.
  val installedToolEntity = installedTool(toolInfo) ?: return

  val configuring = restrictions?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE) == true
  val configurationApplied = tool.isEnterpriseConfigurationApplied
  val managed = !tool.isUnmanaged
  val existingConfig = ToolConfigurationEntity.findByInstalledTool(installedToolEntity)

  // The entity is deleted only when nothing is configuring, no enterprise configuration is applied
  // and the tool is managed. For example, an unmanaged tool still keeps an entity, with managed
  // set to false.
  if (!(configuring || configurationApplied || !managed)) {
    existingConfig?.delete()
  } else {
    if (existingConfig != null) {
      existingConfig.update(configuring, configurationApplied, managed)
    } else {
      ToolConfigurationEntity.new(installedToolEntity, configuring, configurationApplied, managed)
    }
  }
}

/**
 * Mirrors the tool's license type into a single license entity: it updates the type in place,
 * creates the entity when missing, and deletes it when the description has no license info.
 */
context(_: ChangeScope)
internal fun syncLicense(toolInfo: ToolInfoEntity, tool: ToolDescription) {
  val licenseInfo = tool.licenseInfo

  if (licenseInfo != null) {
    // The when has a branch for every source license type, so it needs no else.
    val licenseType =
      when (licenseInfo.type) {
        LicenseType.GENERAL -> ToolLicenseEntity.LicenseType.GENERAL
        LicenseType.FALLBACK -> ToolLicenseEntity.LicenseType.FALLBACK
        LicenseType.NON_COMMERCIAL -> ToolLicenseEntity.LicenseType.NON_COMMERCIAL
      }
    val existingLicense = toolLicense(toolInfo)

    if (existingLicense != null) {
      existingLicense.setLicenseType(licenseType)
    } else {
      ToolLicenseEntity.new(toolInfo, licenseType)
    }
  } else {
    toolLicense(toolInfo)?.delete()
  }
}
