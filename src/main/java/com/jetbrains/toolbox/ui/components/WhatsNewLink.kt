/*
 * Renders "What's new" links for an installed tool and for the application's own update. Clicking
 * either link logs a usage-statistics event and then navigates to the matching release-notes
 * screen. WhatsNewInToolLink builds a visible label and a separate spoken label from the same
 * update state. It takes its click handler from rememberWhatsNewInToolAction, which reads the
 * navigator, statistics manager and remote environment id from composition locals. The label and
 * the action both treat displayForUpdate the same way, so when it is false the installed version
 * and build are used rather than the update's.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Link

@Composable
fun WhatsNewInToolLink(
    state: InstalledToolViewState.WhatsNewInToolViewState,
    sourceForFUS: UISource,
    modifier: Modifier = Modifier,
    displayForUpdate: Boolean = true,
    displayVersion: Boolean = true,
    distinguishBuilds: Boolean = false,
) {
    val i18n = LocalI18n.current

    // With displayForUpdate false the update is ignored, so the visible label falls back to plain
    // "What's new".
    val availableUpdate = if (displayForUpdate) {
        state.update
    } else {
        null
    }

    // If the update's version name equals the installed one (say both "1.5") and distinguishBuilds
    // is set, the label shows the build number instead, since the version alone would read the
    // same; otherwise it shows the update's version name.
    val link = if (availableUpdate == null || !displayVersion) {
        i18n.tr("What's new")
    } else {
        if (state.version == availableUpdate.distributionId.versionName && distinguishBuilds) {
            i18n.tr("What's new in build {{build}}", "build" to availableUpdate.distributionId.buildNumber.value)
        } else {
            i18n.tr("What's new in {{version}}", "version" to availableUpdate.distributionId.versionName)
        }

    }

    // Screen readers get the tool name and a spoken form of the version
    val a11yLink = if (availableUpdate == null) {
        i18n.tr("What's new in {{toolName}}", "toolName" to state.toolName)
    } else {
        // displayVersion is not consulted for the spoken label, so screen readers hear the
        // update's version even when the visible label leaves it out.
        if (state.version == availableUpdate.distributionId.versionName && distinguishBuilds) {
            i18n.tr(
                "What's new in {{toolName}} build {{build}}",
                "toolName" to state.toolName,
                "build" to availableUpdate.distributionId.buildNumber.value.accessibleVersion()
            )
        } else {
            i18n.tr(
                "What's new in {{toolName}} {{version}}",
                "toolName" to state.toolName,
                "version" to availableUpdate.distributionId.versionName.accessibleVersion()
            )
        }
    }

    // Setting the semantics text makes assistive tools read a11yLink rather than the visible link
    // text.
    Link(
        text = link,
        modifier = modifier.semantics { text = AnnotatedString(a11yLink) },
        onClick = rememberWhatsNewInToolAction(state, sourceForFUS, displayForUpdate),
    )
}

@Composable
fun rememberWhatsNewInToolAction(
    state: InstalledToolViewState.WhatsNewInToolViewState,
    sourceForFUS: UISource,
    displayForUpdate: Boolean = true,
): () -> Unit {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val remDevId = LocalRemoteEnvironmentId.current

    // Resolved exactly as in WhatsNewInToolLink, so the logged and opened version agree with the
    // label the user clicked.
    val availableUpdate = if (displayForUpdate) {
        state.update
    } else {
        null
    }

    return {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = UIAction.OPEN
            generator = UIGenerator.MOUSE
            source = sourceForFUS
            // Records the update's build when an update is shown, otherwise the installed build.
            withTool(
                state.toolId,
                availableUpdate?.distributionId?.buildNumber ?: state.build
            )
        }
        // Each value falls back from the update to the installed state, so with displayForUpdate
        // false the screen opens notes for the installed version; displayForUpdate and remDevId
        // are passed through unchanged.
        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                state.toolName,
                availableUpdate?.distributionId?.versionName ?: state.version,
                availableUpdate?.distributionId?.buildNumber ?: state.build,
                state.channelId,
                displayForUpdate,
                remDevId
            )
        )
    }
}

/**
 * Link for the application's own update: always labelled with the update version, logged with the
 * TOOLBOX_SETTINGS source, and opening a screen that takes no arguments.
 */
@Composable
fun WhatsNewInAppLink(availableUpdate: SelfUpdateViewState) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tr("What's new in {{version}}", "version" to availableUpdate.version),
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = UIAction.OPEN
                generator = UIGenerator.MOUSE
                withSelf(availableUpdate.version)
                source = UISource.TOOLBOX_SETTINGS
            }
            navigator.navigate(Screen.WhatsNewInApp)
        }
    )
}
