package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun EnterpriseAccountMenuItemContent(
  account: Account.Enterprise,
  onOpenUrlRequest: (url: String) -> Unit,
  onCloseMenuRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current

  AccountLayout(
    avatar = {
      if (account.companyLogoUrl == null) {
        // With no email, the name stands in, so Avatar always receives a non-null email.
        Avatar(account.name, email = account.email ?: account.name, size = it)
      } else {
        // A company logo, when present, replaces the generated avatar.
        ImageFromDataUrl(account.companyLogoUrl, modifier = Modifier.size(it))
      }
    },
    title = {
      Text(account.name, modifier = Modifier.testTag("ENTERPRISE_ACCOUNT_TEXT"))
    },
    description = {
      if (account.isAdmin) {
        // Only admins get the [url] markup, rendered as a clickable link; others get plain text.
        // The click handler is remembered against every value it captures, so a changed account or
        // callback rebuilds it rather than opening a stale URL.
        TaggedText(
          i18n.tr("Account managed by [url]{{companyName}}[/url]", "companyName" to account.companyName),
          Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_ADMIN_TEXT"),
          onClickHandler = remember(statisticsManager, onOpenUrlRequest, account, onCloseMenuRequest) {
            { _ ->
              statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
                item = FusEnums.MainMenuItems.ENTERPRISE_ACCOUNT
                action = FusEnums.MainMenuActions.OPEN_ENTERPRISE_URL
                generator = FusEnums.UIGenerator.MOUSE
              }
              // The click is logged first; the menu is asked to close only after the company URL
              // has been requested.
              onOpenUrlRequest(account.companyUrl)
              onCloseMenuRequest()
            }
          }
        )
      } else {
        Text(
          i18n.tr("Account managed by {{companyName}}", "companyName" to account.companyName),
          Modifier.testTag("ENTERPRISE_ACCOUNT_MANAGED_BY_COMPANY_TEXT")
        )
      }
    }
  )
}

@Composable
private fun ExpiredEnterpriseAccountMenuItemContent(
  account: Account.ExpiredEnterprise,
) {
  val i18n = LocalI18n.current

  HorizontalZebra(1.unit) {
    Icon(
      id = GenericImageKeys.warning,
      tint = CrystalPalette.Statuses.yellow.current
    )

    // The warning is localized here with the current i18n.
    Text(
      localize(account.warningText, i18n)
    )
  }
}
