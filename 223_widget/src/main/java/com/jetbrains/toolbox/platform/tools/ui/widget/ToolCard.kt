/*
 * Renders one installed tool as a card, reading its launch request, update, pending restart,
 * launch restriction and external configuration from the database while composing. ToolCard maps
 * the launch status to a badge and makes opening the card a database write that sets a launch
 * request to LAUNCHING. When blocksLaunch reports that a managed tool is still being configured,
 * the launch first goes through a confirmation dialog. The action slot shows a restart button if a
 * restart is pending and an update button otherwise; restart clicks go through
 * issueRestartRequest, which replaces any earlier request.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolLaunchRestrictionEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity.Status
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.rhizome.ui.captureDatabaseValue
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
internal fun ToolCard(
    entity: InstalledToolEntity,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val update = entity.toolInfo.toolUpdate()
    val restricted = ToolLaunchRestrictionEntity.findAllByToolInfo(entity.toolInfo).isNotEmpty()
    val launchRequest = entity.toolInfo.toolLaunchRequest()
    val pendingRestart = PendingToolRestartEntity.findByInstalledTool(entity)
    val existingRestartRequest = ToolRestartRequestEntity.findByInstalledTool(entity)
    val externalToolConfig = ToolConfigurationEntity.findByInstalledTool(entity)
    // Yields a function that the open action calls on click to decide between launching at once
    // and asking the user first.
    val shouldInitiallyBlockLaunch = captureDatabaseValue {
        blocksLaunch(externalToolConfig, launchRequest)
    }
    val canRun = entity.isLaunchable
    // Kept across recompositions and handed to ToolCardMenu, which reads and changes whether the
    // context menu is open.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    var showLaunchBlockedDialog by remember { mutableStateOf(false) }

    val vendor = entity.toolInfo.vendor
    // Example: with vendor null the description holds only name and version; otherwise it ends
    // with "by" and the vendor.
    val a11yDescription = if (vendor == null) {
        i18n.tr(
            "{{name}} {{version}}",
            "name" to entity.toolInfo.name,
            "version" to entity.toolInfo.version,
        )
    } else {
        i18n.tr(
            "{{name}} {{version}} by {{vendor}}",
            "name" to entity.toolInfo.name,
            "version" to entity.toolInfo.version,
            "vendor" to vendor,
        )
    }
    val status = launchRequest?.status
    // The launch request is looked up again inside the change, so an existing request has its
    // status switched to LAUNCHING and a new one is created only when none exists.
    val launch = changeDatabase {
        val existingRequest = entity.toolInfo.toolLaunchRequest()
        if (existingRequest != null) {
            existingRequest.updateStatus(ToolLaunchRequestEntity.Status.LAUNCHING)
        } else {
            ToolLaunchRequestEntity.new(entity.toolInfo, ToolLaunchRequestEntity.Status.LAUNCHING)
        }
    }

    if (showLaunchBlockedDialog) {
        // The first callback only closes the dialog; the second closes it and then launches
        // anyway.
        EnterpriseConfigInProgressDialog(
            { showLaunchBlockedDialog = false },
            {
                showLaunchBlockedDialog = false
                launch()
            },
        )
    }

    ToolCardScaffold(
        toolInfo = entity.toolInfo,
        badge = when (status) {
            Status.RUNNING -> Badge.Active
            Status.ERROR -> Badge.Error
            Status.LAUNCHING -> Badge.Progress
            // With no launch request, a tool whose external configuration is in progress still
            // shows the progress badge.
            null -> if (externalToolConfig?.isBeingConfigured == true) Badge.Progress else Badge.None
        },
        modifier = modifier.testTag("ToolCard"),
        isEnabled = !restricted,
        a11yDescription = a11yDescription,
        openAction = if (canRun) {
            {
                if (shouldInitiallyBlockLaunch()) {
                    // The managed tool is still being configured, so ask the user before launching it.
                    showLaunchBlockedDialog = true
                } else {
                    launch()
                }
            }
        } else {
            // A tool that is not launchable gets no open action at all.
            null
        },
        actionButton = {
            if (update?.updateStatus is ToolUpdateEntity.UpdateStatus.Error) {
                // The tooltip is passed only when the update has a failure reason; otherwise the
                // error icon appears without one.
                TooltipArea(
                    tooltip = update.failureReasonTooltip?.let { tooltip -> @Composable { Text(tooltip) } },
                    modifier = Modifier.testTag("ToolCard.UpdateFailedIcon").padding(end = 4.dp),
                ) {
                    Icon(icon = Icon.Status.Error)
                }
            }
            if (pendingRestart != null) {
                // A failed earlier restart shows its own error text on the button; otherwise the
                // reason for the pending restart is shown.
                val restartButtonText =
                    existingRestartRequest?.error?.description?.localize(i18n)
                        ?: pendingRestart.reason.description.localize(i18n)

                // Example: a request exists with no error, so the button is disabled while it is
                // outstanding; once it records an error, the button is enabled again for a retry.
                val enableRestartButton = existingRestartRequest == null || existingRestartRequest.error != null

                Button(
                    restartButtonText,
                    Modifier.testTag("ToolCard.RestartButton"),
                    enableRestartButton,
                    true,
                    onClick = changeDatabase { issueRestartRequest(entity, existingRequest = existingRestartRequest) },
                )
            } else {
                // The update button appears only without a pending restart and when update info
                // exists, and it is enabled only when that update is ready to apply.
                val updateInfo = update?.updateInfo
                if (updateInfo != null) {
                    Button(
                        i18n.tr("Update"),
                        Modifier.testTag("ToolCard.UpdateButton"),
                        updateInfo.isReadyToApply,
                        true,
                        onClick = changeDatabase { ToolUpdateRequestEntity.requestUpdate(entity.toolInfo) },
                    )
                }
            }
        },
        contextMenu = {
            ToolCardMenu(entity, contextMenuExpandedState)
        },
    ) {
        // The card body holds the version row, then the caption row.
        ToolCardVersionRow(entity, update, launchRequest)
        ToolCardSecondaryRow(externalToolConfig, vendor)
    }
}

@Composable
private fun ToolCardSecondaryRow(
    externalToolConfig: ToolConfigurationEntity?,
    vendor: String?,
) {
    val i18n = LocalI18n.current
    WithContentColor(CrystalPalette.General.secondaryText) {
        // The configuring caption replaces the vendor; with no vendor and no configuration in
        // progress, nothing is drawn.
        if (externalToolConfig?.isBeingConfigured == true) {
            ToolCardCaptionText(
                text = i18n.tr("Configuring…"),
            )
        } else {
            vendor?.let {
                ToolCardCaptionText(
                    text = it,
                    modifier = Modifier.testTag("ToolCard.Vendor"),
                )
            }
        }
    }
}

/**
 * Whether launching a managed tool has to wait because its configuration is pending or in progress
 * and the tool is not already running.
 */
private fun blocksLaunch(
    config: ToolConfigurationEntity?,
    launchRequest: ToolLaunchRequestEntity?,
): Boolean {
    // A missing or unmanaged configuration never blocks a launch.
    if (config?.isManaged != true) {
        return false
    }

    // Example: managed and needing configuration, with status RUNNING, gives false; with status
    // LAUNCHING or no request, it gives true.
    return (config.isBeingConfigured || config.needsConfiguration) && launchRequest?.status != Status.RUNNING
}

/**
 * Must run inside a database change; deleting the earlier request first leaves one request per
 * installed tool, which the restart button's text and enabled state read.
 */
context(_: ChangeScope)
internal fun issueRestartRequest(
    installedTool: InstalledToolEntity,
    existingRequest: ToolRestartRequestEntity?,
) {
    if (existingRequest != null) {
        delete(existingRequest)
    }
    ToolRestartRequestEntity.new(installedTool)
}
