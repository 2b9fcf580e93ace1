/*
 * Renders one installed tool as a clickable card whose badge, buttons and body come from database
 * entities looked up for that tool: its launch request, update, pending restart, restart request
 * and configuration. Clicking the card writes a launch request through changeDatabase, unless a
 * managed configuration blocks launch, in which case a dialog opens first and can still launch.
 * The trailing area shows an update-error icon, then either a restart button when a restart is
 * pending or an update button. The restart button goes through issueRestartRequest, which removes
 * the old request before creating the new one.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.isLaunchRestricted
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.canRequestLaunch
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.rhizome.ui.captureDatabaseValue
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun ToolCard(entity: InstalledToolEntity, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    val toolUpdate = entity.toolInfo.toolUpdate()
    val isRestrictedByEnterpriseSettings = entity.toolInfo.isLaunchRestricted()
    val activeLaunchRequest = entity.toolInfo.toolLaunchRequest()
    val pendingRestart = PendingToolRestartEntity.findByInstalledTool(entity)
    val existingRestartRequest = ToolRestartRequestEntity.findByInstalledTool(entity)
    val toolConfiguration = ToolConfigurationEntity.findByInstalledTool(entity)
    // The result is called inside the click handler, so the blocking check runs at each click with
    // the configuration and launch request captured here.
    val mustFinishEnterpriseConfig = captureDatabaseValue {
        toolConfiguration.blocksLaunch(activeLaunchRequest)
    }
    // When this is false, onClick is null and the card offers no launch action at all.
    val canExecuteLaunchRequest = entity.isLaunchable && entity.toolInfo.canRequestLaunch()
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    var showEnterpriseConfigInProgressDialog by remember { mutableStateOf(false) }
    val vendor = entity.toolInfo.vendor
    // The vendor is added only when it is non-null, giving "name version by vendor" instead of
    // just "name version".
    val a11yDescription = vendor?.let {
        i18n.tr("{{name}} {{version}} by {{vendor}}", "name" to entity.toolInfo.name, "version" to entity.toolInfo.version, "vendor" to it)
    } ?: i18n.tr("{{name}} {{version}}", "name" to entity.toolInfo.name, "version" to entity.toolInfo.version)

    // The remembered click lambdas below are keyed on this value, so they are rebuilt whenever
    // changeDatabase yields a new one.
    val launchToolChangeLatest = changeDatabase {
        ToolLaunchRequestEntity.requestLaunch(entity.toolInfo)
    }

    if (showEnterpriseConfigInProgressDialog) {
        // Launching from the dialog first closes it and then calls the launch directly, so it does
        // not repeat the blocksLaunch check.
        EnterpriseConfigInProgressDialog(dismissDialog = remember { { showEnterpriseConfigInProgressDialog = false } },
            launchRequest = remember(launchToolChangeLatest) { {
                showEnterpriseConfigInProgressDialog = false
                launchToolChangeLatest()
            } })
    }

    // Launch status takes priority over configuration. With no launch request, a tool being
    // configured shows progress and any other tool shows no badge.
    val iconBadge = when (activeLaunchRequest?.status) {
        ToolLaunchRequestEntity.Status.LAUNCHING -> Badge.Progress
        ToolLaunchRequestEntity.Status.ERROR,
        ToolLaunchRequestEntity.Status.LAUNCH_FAILED -> Badge.Error
        ToolLaunchRequestEntity.Status.RUNNING -> Badge.Active
        null -> if (toolConfiguration?.isBeingConfigured == true) Badge.Progress else Badge.None
    }

    ToolCardScaffold(
        toolInfo = entity.toolInfo,
        badge = iconBadge,
        modifier = modifier
            .testTag("ToolCard")
            .onSecondaryClick(
                onSecondaryClick = remember { { contextMenuExpandedState.value = true } }
            ),
        iconEnabled = !isRestrictedByEnterpriseSettings,
        contentDescription = a11yDescription,
        vendor = vendor,
        onClick = if (canExecuteLaunchRequest) remember(mustFinishEnterpriseConfig, launchToolChangeLatest) { {
            // With a managed tool still configuring and no running launch, the click opens the
            // dialog instead of launching.
            if (mustFinishEnterpriseConfig()) {
                showEnterpriseConfigInProgressDialog = true
            } else {
                launchToolChangeLatest()
            }
        } } else null,
        trailing = {
            if (toolUpdate?.updateStatus is ToolUpdateEntity.UpdateStatus.Error) {
                val updateFailedTooltip = toolUpdate?.failureReasonTooltip
                TooltipArea(
                    tooltip = updateFailedTooltip?.let { { Text(it) } },
                    modifier = Modifier.testTag("ToolCard.UpdateFailedIcon").padding(end = 4.dp),
                    anchor = {
                        Icon(
                            painter = painterResource("toolsTabs/toolUpdateError.svg"),
                            contentDescription = null
                        )
                    }
                )
            }

            if (pendingRestart != null) {
                // The error of a failed restart request is shown in place of the pending restart's
                // own reason, so the button names what went wrong.
                val restartReason =
                    existingRestartRequest?.error?.description?.localize(i18n) ?: pendingRestart.reason.description.localize(i18n)
                // A request with a null error counts as in flight and disables the button. A
                // failed request (error set) enables it again so the user can retry.
                val restartButtonEnabled = existingRestartRequest == null || existingRestartRequest.error != null
                Button(
                    text = restartReason,
                    modifier = Modifier.testTag("ToolCard.RestartButton"),
                    enabled = restartButtonEnabled,
                    primary = true,
                    onClick = changeDatabase {
                        issueRestartRequest(entity, existingRestartRequest)
                    },
                )
            } else {
                // The update button appears only when no restart is pending and update info
                // exists, and it is clickable only once the update is ready to apply.
                val updateInfo = toolUpdate?.updateInfo
                if (updateInfo != null) {
                    Button(
                        text = i18n.tr("Update"),
                        modifier = Modifier.testTag("ToolCard.UpdateButton"),
                        enabled = updateInfo.isReadyToApply,
                        primary = true,
                        onClick = changeDatabase {
                            ToolUpdateRequestEntity.requestUpdate(entity.toolInfo)
                        },
                    )
                }
            }
        },
        menu = { ToolCardMenu(entity, contextExpandedState = contextMenuExpandedState) },
        body = {
            ToolCardVersionRow(entity, toolUpdate, activeLaunchRequest)
            if (toolConfiguration?.isBeingConfigured == true) {
                // The caption appears only while configuration is in progress, the same condition
                // that gives a progress badge when there is no launch request.
                WithContentColor(color = CrystalPalette.General.secondaryText) {
                    ToolCardCaptionText(text = i18n.tr("Configuring…"))
                }
            }
        }
    )
}

// A managed tool that is still being configured (or needs configuration) blocks launching unless it is already running.
private fun ToolConfigurationEntity?.blocksLaunch(launchRequest: ToolLaunchRequestEntity?): Boolean {
    // A null configuration never blocks. For example, a managed tool needing configuration blocks
    // when the status is LAUNCHING or there is no request, but not when it is RUNNING.
    return this?.run {
        if (isManaged && (isBeingConfigured || needsConfiguration)) {
            launchRequest?.status != ToolLaunchRequestEntity.Status.RUNNING
        } else {
            false
        }
    } ?: false
}

// Replaces any existing restart request of the tool with a new one.
context(_: ChangeScope)
fun issueRestartRequest(installedTool: InstalledToolEntity, existingRequest: ToolRestartRequestEntity?) {
    // Deleting the passed request first means a failed request is replaced rather than left beside
    // the new one.
    existingRequest?.let { it.delete() }
    ToolRestartRequestEntity.new(installedTool)
}
