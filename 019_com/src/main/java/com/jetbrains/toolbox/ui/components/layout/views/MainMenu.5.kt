package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Link

// Composable content of an enterprise-authenticating account menu item: the company avatar or logo,
// the company name, and the company link that opens the URL and closes the menu.
@Composable
private fun EnterpriseAuthenticatingAccountMenuItemContent(
    account: Account.EnterpriseAuthenticating,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit
) {
    val statisticsManager = LocalStatisticsManager.current

    AccountLayout(
        { avatarSize: Dp ->
            val logoUrl = account.companyLogoUrl
            // Without a logo, an avatar built from the company name fills the same size.
            if (logoUrl == null) {
                Avatar(
                    text = account.companyName,
                    avatarSize = avatarSize,
                )
            } else {
                ImageFromDataUrl(
                    modifier = Modifier.size(avatarSize),
                    url = logoUrl,
                )
            }
        },
        { Text(account.companyName, Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_TEXT")) },
        {
            // The click handler is remembered with the statistics manager, both callbacks and the
            // account as keys, so it is rebuilt only when one of them changes. The link shows the
            // same company URL that it opens.
            Link(
                linkTitle = account.companyUrl,
                modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_ACCOUNT_COMPANY_LINK"),
                enabled = true,
                onClick = remember(statisticsManager, onOpenUrlRequest, account, onCloseMenuRequest) {
                    {
                        // The usage event is logged before the URL is opened or the menu is
                        // closed. It is always tagged as a mouse action.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                            setItem(FusEnums.MainMenuItems.ENTERPRISE_AUTHENTICATING_ACCOUNT)
                            setAction(FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL)
                            setGenerator(FusEnums.UIGenerator.MOUSE)
                        }
                        onOpenUrlRequest(account.companyUrl)
                        // The menu closes only after the URL request has been made.
                        onCloseMenuRequest()
                    }
                }
            )
        }
    )
}
