/*
 * Renders the body of an installed tool's card: a version row, an optional restart button, status
 * notices and links to the tool's child tools. InstalledToolCardContent picks one version-row
 * variant by priority: a pending restart first, then an available update, then a plain caption.
 * Below the row it shows at most one configuring or update-failure line, then any download and
 * notice entries. Each child gets a ChildToolRow whose link is enabled only when both the parent
 * and the child can be launched.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.tools.entities.ChildToolEntity
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity
import com.jetbrains.toolbox.platform.tools.entities.childTools
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import com.jetbrains.toolbox.ui.components.SubtitleScaffoldDefaults
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import kotlin.time.Duration
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.hotkeys.HotkeyEffect

@Composable
private fun ColumnScope.InstalledToolCardContent(
    entity: InstalledToolEntity,
    launchRequest: ToolLaunchRequestEntity?,
    externalConfig: ToolConfigurationEntity?,
    notices: List<ToolNoticeEntity>,
    pendingRestart: PendingToolRestartEntity?,
    restartRequest: ToolRestartRequestEntity?,
    toolUpdate: ToolUpdateEntity?,
    updateInfo: ToolUpdateEntity.UpdateInfo?,
    whatsNewScreen: Screen.WhatsNewInInstalledTool?,
    launchBlockReason: LocalizableString?,
    showBuildNumbers: Boolean,
    pendingStatusDelay: Duration,
    i18n: I18n,
    navigator: Navigator,
    onUpdate: (() -> Unit)?,
    restart: () -> Unit,
    onContinueUpdate: () -> Unit,
) {
    // With build numbers on, version "1.2" and build "345" become "1.2 (345)". The bare version is
    // still used for the update transition further down.
    val version = if (showBuildNumbers) {
        "${entity.toolInfo.version} (${entity.toolInfo.buildNumber})"
    } else {
        entity.toolInfo.version
    }
    val launchRequestStatus = launchRequest?.status
    // The "Opening…" caption replaces the version only while the launch status is LAUNCHING and
    // delayElapsed(pendingStatusDelay) is true, so a quick launch shows no interim text.
    val launchingTooLong = launchRequestStatus == ToolLaunchRequestEntity.Status.LAUNCHING &&
            delayElapsed(pendingStatusDelay)
    val versionLabel = if (launchingTooLong) {
        i18n.tr(
            i18nEntry = "{{version}} Opening…",
            args = arrayOf("version" to version),
        )
    } else {
        version
    }

    // Stays null when there is no What's New screen, so ToolVersionTransition gets no handler.
    // remember keyed on navigator and screen keeps the same lambda across recompositions until
    // either one changes.
    val onShowWhatsNew = whatsNewScreen?.let { screen ->
        remember(navigator, screen) { { navigator.navigate(screen) } }
    }

    InstalledToolInfoRow {
        // A pending restart hides any update info. An update gets a button, tooltip and hotkey
        // only when onUpdate is non-null; otherwise only the version transition is shown.
        when {
            pendingRestart != null -> ToolCardCaption(versionLabel)
            updateInfo != null && onUpdate != null -> {
                val cardFocused = LocalCardFocused.current
                // The update hotkey is only active on the focused card once the update can be applied
                if (cardFocused && updateInfo.isReadyToApply) {
                    HotkeyEffect(UpdateSelectedTool, updateInfo.versionName) {
                        onUpdate()
                    }
                }
                val tooltip = i18n.tr(
                    i18nEntry = "Update to {{version}}",
                    args = arrayOf("version" to updateInfo.versionName),
                )
                TooltipArea(
                    tooltip = { installedToolUpdateTooltip(cardFocused, updateInfo, tooltip) }
                ) {
                    installedToolUpdateButton(i18n, updateInfo, onUpdate)
                }
                Box(Modifier.align(Alignment.CenterVertically)) {
                    ToolVersionTransition(entity.toolInfo.version, updateInfo.versionName, onShowWhatsNew)
                }
            }
            updateInfo != null -> ToolVersionTransition(entity.toolInfo.version, updateInfo.versionName, onShowWhatsNew)
            else -> ToolCardCaption(versionLabel)
        }
    }
    // The restart button is placed under the info row whenever a restart is pending, separately
    // from the caption chosen above.
    if (pendingRestart != null) {
        PendingRestartButton(pendingRestart, restartRequest, restart, onContinueUpdate)
    }
    when {
        // Configuring takes priority over an update failure, so at most one of these two lines
        // appears.
        externalConfig?.isBeingConfigured == true ->
            ToolCardCaption(i18n.tr("Configuring…"))
        // The update's failureReasonTooltip is preferred. When it is null, this branch was only
        // entered because the status is Error, so the cast to Error holds and its description is
        // localized instead.
        toolUpdate?.failureReasonTooltip != null || toolUpdate?.updateStatus is ToolUpdateEntity.UpdateStatus.Error -> {
            val failureReasonTooltip = toolUpdate?.failureReasonTooltip
                ?: localize((toolUpdate?.updateStatus as ToolUpdateEntity.UpdateStatus.Error).description, i18n)
            ToolCardNotice(failureReasonTooltip)
        }
    }
    // Added as well as any other notices when the tool must first be downloaded to this machine.
    if (entity.localCounterpartMissing) {
        val msg = i18n.tr("Clicking on this tool will download it locally before opening")
        ToolCardNotice(msg, GenericImageKeys.DownloadLocally)
    }
    for (notice in notices) {
        val msg = localize(notice.message, i18n)
        val tooltip = notice.tooltip?.let { localize(it, i18n) }
        ToolCardNotice(msg, tooltip = tooltip)
    }
    // Children are sorted by display name for a fixed order. They are disabled when the parent
    // isn't launchable or when any launchBlockReason is set.
    childTools(entity).sortedBy { it.toolInfo.displayName }.forEach { child ->
        ChildToolRow(
            child = child,
            enabled = entity.isLaunchable && launchBlockReason == null
        )
    }
}

@Composable
private fun ChildToolRow(
    child: ChildToolEntity,
    enabled: Boolean,
) {
    val childInfo = child.toolInfo
    // The icon and link share this flag, so a disabled child looks dimmed and can't be clicked.
    val canRun = enabled && child.isLaunchable
    val title = childInfo.displayName
    // Clicking does not start the child directly. It records a launch request for the child's tool
    // info through changeDatabase.
    val launch = {
        changeDatabase {
            ToolLaunchRequestEntity.requestLaunch(this, childInfo)
        }
    }
    SubtitleScaffold(
        icon = {
            ToolIcon(childInfo.icon, size = SubtitleScaffoldDefaults.iconSize, enabled = canRun)
        },
        title = {
            Link(
                title = title,
                enabled = canRun,
                onClick = launch,
            )
        },
    )
}
