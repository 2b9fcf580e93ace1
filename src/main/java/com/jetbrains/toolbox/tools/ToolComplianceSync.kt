/*
 * Derives compliance-related state for a tool from its ToolDescription and the launch prohibition
 * reasons, and writes that state as entities inside a ChangeScope. Enterprise deadlines and
 * in-progress enterprise configuration become ToolNoticeEntity rows tagged with the "compliance"
 * source. The enterprise configuration flags are stored on a ToolConfigurationEntity linked to the
 * installed tool. The license type is mirrored into a ToolLicenseEntity. In each case an absent
 * input removes the stored entity, so the entities always reflect the latest description.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trld
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.license.entities.ToolLicenseEntity
import com.jetbrains.toolbox.platform.tools.license.entities.toolLicense
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

context(changeScope: ChangeScope)
fun syncRestrictions(
    toolInfo: ToolInfoEntity,
    tool: ToolDescription,
    restrictions: Set<LaunchRestrictionManager.LaunchProhibitionReason>?,
) {
    // Every "compliance" notice is cleared first and then rebuilt. This way a resolved deadline or
    // a finished configuration leaves no stale notice behind, and repeated calls do not add
    // duplicates.
    ToolNoticeEntity.deleteAllByToolInfo(toolInfo, "compliance")

    tool.enterprise?.let { notification ->
        val deadline = trld(notification.deadline.toLocalDateTime(TimeZone.currentSystemDefault()).date)
        // A blank policy description produces a notice with no tooltip.
        val policy = notification.description.takeIf { it.isNotBlank() }
        // An expired deadline gives an Error notice that carries the Launch restriction. A future
        // deadline gives only a Warning with no restriction.
        if (notification.isExpired) {
            ToolNoticeEntity.new(
                toolInfo = toolInfo,
                message = trll("This IDE version is not allowed in your organization since {{date}}", "date" to deadline),
                level = ToolNoticeEntity.Level.Error,
                source = "compliance",
                restrictions = setOf(ToolNoticeEntity.Restriction.Launch),
                tooltip = policy?.let { notr(it) },
            )
        } else {
            ToolNoticeEntity.new(
                toolInfo = toolInfo,
                message = trll("This IDE version is not allowed in your organization. Update it by {{date}}.", "date" to deadline),
                level = ToolNoticeEntity.Level.Warning,
                source = "compliance",
                tooltip = policy?.let { notr(it) },
            )
        }
    }

    // A null restrictions set counts as having no reasons.
    val configuring = restrictions?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE) ?: false
    if (configuring) {
        ToolNoticeEntity.new(
            toolInfo = toolInfo,
            message = trl("Configuring by enterprise"),
            level = ToolNoticeEntity.Level.Info,
            source = "compliance",
        )
    }
}

context(changeScope: ChangeScope)
fun syncExternalConfig(
    toolInfo: ToolInfoEntity,
    tool: ToolDescription,
    restrictions: Set<LaunchRestrictionManager.LaunchProhibitionReason>?,
) {
    // Nothing is written or deleted when the tool is not installed.
    val installedTool = toolInfo.installedTool() ?: return
    val isConfiguringByEnterprise = restrictions?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE) ?: false
    val enterpriseAppliedConfiguration = tool.isEnterpriseConfigurationApplied
    val isManaged = !tool.isUnmanaged
    val existingConfig = ToolConfigurationEntity.findByInstalledTool(installedTool)

    // The entity is only kept when some flag differs from the default. For example, not
    // configuring, nothing applied and managed deletes the entity, while an unmanaged tool alone
    // is enough to keep it with isManaged set to false.
    if (!isConfiguringByEnterprise && !enterpriseAppliedConfiguration && isManaged) {
        existingConfig?.let { delete(it) }
    } else {
        if (existingConfig != null) {
            existingConfig.update(isConfiguringByEnterprise, enterpriseAppliedConfiguration, isManaged)
        } else {
            ToolConfigurationEntity.new(installedTool, isConfiguringByEnterprise, enterpriseAppliedConfiguration, isManaged)
        }

    }
}

context(changeScope: ChangeScope)
fun syncLicense(
    toolInfo: ToolInfoEntity,
    tool: ToolDescription,
) {
    val licenseInfo = tool.licenseInfo

    if (licenseInfo != null) {
        // The model license types map one-to-one onto the entity's license types.
        val entityLicenseType = when (licenseInfo.type) {
            LicenseType.GENERAL -> ToolLicenseEntity.LicenseType.GENERAL
            LicenseType.FALLBACK -> ToolLicenseEntity.LicenseType.FALLBACK
            LicenseType.NON_COMMERCIAL -> ToolLicenseEntity.LicenseType.NON_COMMERCIAL
        }

        // Only the license type is stored, so an existing entity is changed in place rather than
        // replaced.
        val existingLicense = toolInfo.toolLicense()
        if (existingLicense != null) {
            existingLicense.setLicenseType(changeScope, entityLicenseType)
        } else {
            ToolLicenseEntity.new(toolInfo, entityLicenseType)
        }
    } else {
        toolInfo.toolLicense()?.let { delete(it) }
    }
}
