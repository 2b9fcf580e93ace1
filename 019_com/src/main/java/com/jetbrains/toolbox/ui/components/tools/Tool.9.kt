/*
 * Holds UI helpers for tool entries: a blocking dialog shown while enterprise policy configuration
 * runs, version label formatting, a switch between the opening and default version display, a
 * shared tween for subscription animations, and small extensions on tool view states. The dialog
 * reads the active JetBrains Account and enterprise accounts from the composition to decide
 * whether internal users may bypass the wait. Version text comes from an UpdateItem's distribution
 * id, with the build number appended only on request. The renaming extensions just forward to
 * PyCharmRenaming.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.defaultTween

@Composable
private fun EnterpriseConfigurationInProgressDialog(
    visible: Boolean,
    onCloseRequest: (EventGenerator) -> Unit,
    onOpenRequest: (EventGenerator) -> Unit
) {
    // Nothing is composed while hidden. The account flows are collected as Compose state, so the
    // dialog recomposes and re-evaluates the bypass when an active account changes.
    if (visible) {
        val i18n = LocalI18n.current
        val currentUrlHandler = LocalUriHandler.current
        val accountManager = LocalAccountManager.current
        val activeJbaAccount by accountManager.jba.activeAccount.collectAsState()
        val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()

        // Only internal users may open the tool before the configuration completes
        val showExplanation = activeJbaAccount?.isInternal == true || activeEnterpriseAccount?.isInternal == true

        // For non-internal users the second button label is null, and the click handler checks the
        // same flag, so onOpenRequest can only fire when showExplanation is true.
        Dialog(
            buttonText = i18n.tr("OK"),
            onCloseDialog = { onCloseRequest(it) },
            cancelButtonText = if (showExplanation) {
                i18n.tr("Open tool anyway")
            } else {
                null
            },
            onButtonClick = { event ->
                if (showExplanation) onOpenRequest(event)
            },
        ) {
            // The issueTrackerUrl placeholder is filled with REPORT_ISSUE_URL. The url markup is
            // passed to TaggedText, whose link clicks go to the platform URI handler.
            val explanationString = i18n.tr(
                "The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
                "issueTrackerUrl" to REPORT_ISSUE_URL,
            )

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TaggedText(explanationString, onUrlClick = currentUrlHandler::openUri)
            }
        }
    }
}

/**
 * The build is appended through its toString: version "1.2" with a build prints as "1.2
 * (<build>)", and a null build returns "1.2" unchanged.
 */
private fun getToolVersion(version: String, build: BuildNumber?): String {
    return build?.let {
        "$version ($it)"
    } ?: version
}

/**
 * When withBuild is false, the build number is dropped even if the distribution id has one.
 */
private fun getToolVersion(item: InstalledToolViewState.UpdateItem, withBuild: Boolean): String {
    val build = if (withBuild) item.distributionId.buildNumber else null

    return getToolVersion(item.distributionId.versionName, build)
}

@Composable
internal fun ToolVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) {
    if (opening) {
        ToolVersion.Opening(toolDescription = toolDescription)
    } else {
        ToolVersion.Default(toolDescription = toolDescription)
    }
}

/**
 * The defaults give a 100 ms delay followed by a 1200 ms EaseInOut tween, so the motion finishes
 * about 1300 ms after it starts.
 */
fun <T> subscriptionAnimation(durationMillis: Int = 1200, easing: Easing = EaseInOut, delayMillis: Int = 100) =
    defaultTween<T>(durationMillis, easing, delayMillis)

/**
 * Same-named overloads for available and installed states let callers use one call regardless of
 * the state type.
 */
private fun AvailableToolViewState.isRenamed() = PyCharmRenaming.isRenamed(this)

private fun InstalledToolViewState.isRenamed() = PyCharmRenaming.isRenamed(this)

private fun InstalledToolViewState.isToolTitleIconVisible() =
    PyCharmRenaming.isToolTitleIconVisible(this)

private fun AvailableToolViewState.isToolTitleIconVisible() =
    PyCharmRenaming.isToolTitleIconVisible(this)

private fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n) =
    PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)
