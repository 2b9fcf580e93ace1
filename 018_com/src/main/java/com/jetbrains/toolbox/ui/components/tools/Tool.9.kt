/*
 * Builds pieces of the installed-tool UI: a dialog shown while corporate policy configuration is
 * in progress, version labels, and two display timeouts. The dialog reads the active JetBrains and
 * enterprise accounts from composition locals, decides from them whether to offer a secondary
 * button, and forwards button clicks to the caller's callbacks. The version helpers format a
 * version name, optionally followed by a build number in parentheses.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText

// Only internal users (JetBrains or enterprise account) are offered to open the tool before configuration completes.
@Composable
private fun EnterpriseConfigurationInProgressDialog(visible: Boolean, onCloseRequest: (EventGenerator) -> Unit, onOpenRequest: (EventGenerator) -> Unit) {
    // When visible is false nothing is composed, so the account flows are collected only while the
    // dialog is shown.
    if (visible) {
        val i18n = LocalI18n.current
        val urlHandler = LocalUriHandler.current
        val accountManager = LocalAccountManager.current
        val activeAccount by accountManager.jba.activeAccount.collectAsState()
        val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
        // A missing account counts as not internal, because null is not equal to true.
        val isInternalUser = activeAccount?.isInternal == true || activeEnterpriseAccount?.isInternal == true

        // The remember calls are keyed on each callback, so Dialog gets the same lambda across
        // recompositions until that callback changes.
        Dialog(
            title = i18n.tr("OK"),
            onTitleClick = remember(onCloseRequest) { { onCloseRequest(it) } },
            secondaryTitle = if (isInternalUser) i18n.tr("Open tool anyway") else null,
            onSecondaryTitleButtonClicked = remember(onOpenRequest) { { onOpenRequest(it) } }
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The issueTrackerUrl placeholder puts REPORT_ISSUE_URL into the url tag, and a
                // click on the tag opens it through the platform URI handler.
                TaggedText(
                    i18n.tr("The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]", "issueTrackerUrl" to REPORT_ISSUE_URL),
                    onTagClick = remember(urlHandler) { urlHandler::openUri }
                )
            }
        }
    }
}

/**
 * With a build, the version gets the build's string form in parentheses, for example "2.1 (B)";
 * with a null build, the version is returned unchanged.
 */
private fun getToolVersion(version: String, build: BuildNumber?): String =
    build?.let { "$version (${it})" } ?: version

/**
 * When withBuild is false, null is passed, so the build number is left out even if the
 * distribution has one.
 */
private fun getToolVersion(item: InstalledToolViewState.UpdateItem, withBuild: Boolean): String =
    getToolVersion(item.distributionId.versionName, if (withBuild) item.distributionId.buildNumber else null)

@Composable
private fun ToolVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) {
    if (opening) {
        ToolVersion.Opening(toolDescription)
    } else {
        ToolVersion.Default(toolDescription)
    }
}

val DelayedStatusDisplayTimeout: Long = 1000L
val PendingStatusDisplayTimeout: Long = 200L
