package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog

import org.jetbrains.crystal.TaggedText

/**
 * Shown when a tool is opened while the corporate policies are still being applied to it. Only internal users (by
 * their JetBrains or IDE Services account) are offered to open it anyway; OK, Escape and a click outside only close it.
 */
@Composable
internal fun EnterpriseConfigInProgressDialog(dismissDialog: () -> Unit, launchRequest: () -> Unit) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val accountManager = LocalAccountManager.current
    val activeJbaAccount by accountManager.jba.activeAccount.collectAsState()
    val activeEnterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
    val isInternalUser = activeJbaAccount?.isInternal == true || activeEnterpriseAccount?.isInternal == true

    Dialog(
        primaryButton = i18n.tr("OK"),
        onPrimaryAction = { dismissDialog() },
        onDismissAction = { dismissDialog() },
        middleButton = if (isInternalUser) i18n.tr("Open tool anyway") else null,
        onMiddleAction = { launchRequest() },
    ) {
        TaggedText(
            i18n.tr(
                "The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
                "issueTrackerUrl" to REPORT_ISSUE_URL,
            ),
            onLinkClick = uriHandler::openUri,
        )
    }
}
