/*
 * Shows a modal dialog telling the user to wait while enterprise configuration finishes, and
 * composes nothing unless visible is true. It reads the active JetBrains Account and enterprise
 * account from the account manager to decide whether to offer an extra button that opens the tool
 * anyway. The body stacks a message, a fallback-mode error note and a support note, separated by
 * fixed spacers.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.LocalDateTime
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun EnterpriseConfigurationInProgressDialog(
    visible: Boolean,
    onCloseRequest: (EventGenerator) -> Unit,
    onOpenRequest: (EventGenerator) -> Unit
) {
    // Returning early skips every state collection below, so hidden dialogs keep no account
    // subscriptions in composition.
    if (!visible) return

    val i18n = LocalI18n.current
    val urlHandler = LocalUriHandler.current
    val accountManager = LocalAccountManager.current
    val activeAccount = accountManager.jba.activeAccount.collectAsState()
    val activeEnterpriseAccount = accountManager.enterprise.activeAccount.collectAsState()
    // A null account counts as not internal, so the button appears only when at least one active
    // account reports isInternal.
    val isInternalUser = (activeAccount.value?.isInternal() == true) || (activeEnterpriseAccount.value?.isInternal() == true)

    Dialog(
        title = i18n.tr("Wait for completion"),
        onCloseRequest = remember(onCloseRequest) { { onCloseRequest(it) } },
        neutralButton = if (isInternalUser) i18n.tr("Open tool anyway") else null,
        onNeutral = remember(isInternalUser, onOpenRequest) { { if (isInternalUser) onOpenRequest(it) } },
    ) {
        Message(i18n)
        Spacer(Modifier.height(ToolsDimensions.ElementsSpacing))
        ToolConfigurationErrorMessage(
            message = i18n.tr("Limited mode with disabled updates is now being enabled as a fallback while the main flow is being sorted out."),
            formatIcon = GenericImageKeys.Error
        )
        Spacer(Modifier.height(ToolsDimensions.ElementsSpacing))
        ToolConfigurationErrorMessage(
            message = i18n.annotated("[Contact support]({}/support/) if something doesn’t work correctly and you believe it could be improved.").annotateWithLinks(
                mapOf("" to {
                    urlHandler.openUri("https://docs.example/help/toolbox-app/system-requirements-and-installation.html".appendUtmParams())
                })
            ),
            formatIcon = GenericImageKeys.Message
        )
    }
}
