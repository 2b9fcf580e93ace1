/*
 * Renders clickable "What's new" links, one for an installed tool and one for the application's
 * own update. Each link reads the navigator, translator and statistics manager from composition
 * locals. On click, each logs an OPEN usage event and then navigates to the matching what's-new
 * screen. The tool link derives both its visible label and a separate screen-reader label from the
 * same three cases.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

@Composable
fun WhatsNewInToolLink(state: InstalledToolViewState.WhatsNewInToolViewState, sourceForFUS: FusEnums.UISource, displayForUpdate: Boolean = true, distinguishBuilds: Boolean = false) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // With displayForUpdate false the update is ignored entirely, so the label becomes plain
    // "What's new" and the click opens the installed version.
    val availableUpdate = if (displayForUpdate) state.update else null

    val text = when {
        availableUpdate == null -> i18n.tr("What's new")
        // The build number is shown only when the update keeps the installed version name and
        // distinguishBuilds is set. For example, installed 2024.1 with an update also named 2024.1
        // would otherwise get an identical label.
        state.version == availableUpdate.distributionId.versionName && distinguishBuilds -> i18n.tr("What's new in build {{build}}", "build" to availableUpdate.distributionId.buildNumber)
        else -> i18n.tr("What's new in {{version}}", "version" to availableUpdate.distributionId.versionName)
    }

    val accessibleText = when {
        availableUpdate == null -> i18n.tr("What's new in {{toolName}}", "toolName" to state.toolName)
        // accessibleVersion is applied only to the spoken text, while the visible label uses the
        // raw version and build strings.
        state.version == availableUpdate.distributionId.versionName && distinguishBuilds -> i18n.tr("What's new in {{toolName}} build {{build}}", "toolName" to state.toolName, "build" to accessibleVersion(availableUpdate.distributionId.buildNumber))
        else -> i18n.tr("What's new in {{toolName}} {{version}}", "toolName" to state.toolName, "version" to accessibleVersion(availableUpdate.distributionId.versionName))
    }

    // This is read here rather than inside the click lambda, because composition locals can only
    // be read during composition.
    val remEnvId = LocalRemoteEnvironmentId.current

    // Screen readers announce accessibleText, which also names the tool, instead of the shorter
    // visible text.
    Link("$text", Modifier.semantics { this.text = AnnotatedString(accessibleText) }, onLinkClicked = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            source = sourceForFUS
            // When no update is considered, the logged build falls back to the installed build,
            // matching the version and build passed to the screen below.
            withTool(state.toolId, availableUpdate?.distributionId?.buildNumber ?: state.build)
        }

        val version = if (displayForUpdate && availableUpdate != null) availableUpdate.distributionId.versionName else state.version
        val build = if (displayForUpdate && availableUpdate != null) availableUpdate.distributionId.buildNumber else state.build

        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                toolName = state.toolName,
                version = version,
                build = build,
                channelId = state.channelId,
                canLaunchFirstRun = displayForUpdate,
                remoteDevEnvId = remEnvId
            )
        )
    })
}

/**
 * The label and the logged version both come from the update's version. The event source is always
 * settings, and the target screen takes no version.
 */
@Composable
fun WhatsNewInAppLink(availableUpdate: SelfUpdateViewState) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tr("What's new in {{version}}", "version" to availableUpdate.version),
        onLinkClicked = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                withSelf(availableUpdate.version)
                source = FusEnums.UISource.TOOLBOX_SETTINGS
            }
            navigator.navigate(Screen.WhatsNewInApp)
        },
    )
}
