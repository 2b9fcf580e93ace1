/*
 * Renders the sidebar anchor for an expired enterprise account as an icon plus a text, placed by
 * AnchorContentLayout. The icon is a yellow warning while companyName is null; otherwise it is the
 * company logo inside a MainMenuAnchor marked with error notifications. The name and company texts
 * report overflow through callbacks into two local flags, whose combined value is passed to
 * onTextOverflow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun ExpiredEnterpriseAccountAnchorContent(
  account: Account.ExpiredEnterprise,
  appUpdates: SelfUpdateViewState,
  onTextOverflow: (Boolean) -> Unit,
) {
  val i18n = LocalI18n.current

  // Set only by the overflow callbacks in the text slot below; remember keeps them across
  // recompositions.
  var nameHasOverflow by remember { mutableStateOf(false) }
  var companyHasOverflow by remember { mutableStateOf(false) }

  // Positional destructuring follows the component order of Account.ExpiredEnterprise, and the
  // second component is ignored.
  val (name, _, companyName, companyLogoUrl) = account

  // Readers recompose only when the OR result changes: if the company flag is already true and the
  // name flag then turns true, the value stays true.
  val anyOverflow by remember {
    derivedStateOf { nameHasOverflow || companyHasOverflow }
  }

  // Runs on first composition, reporting false, and again on each change of the combined value.
  LaunchedEffect(anyOverflow) {
    // Report overflow up to the parent
    onTextOverflow(anyOverflow)
  }

  LaunchedEffect(companyName) {
    // Without a company name there is no company text that could overflow
    if (companyName == null) {
      // Clears a flag left over from an earlier company name so that anyOverflow can fall back to
      // nameHasOverflow alone.
      companyHasOverflow = false
    }
  }

  AnchorContentLayout(
    modifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR"),
    icon = { size ->
      if (companyName == null) {
        // Show some fallback while we don't have the company name
        Icon(
          key = GenericImageKeys.warning,
          size = size,
          tint = CrystalPalette.Statuses.yellow.current,
        )
      } else {
        // Show expired company logo if we have it
        MainMenuAnchor(
          metadata = MainMenuMetadata(
            appUpdates = appUpdates,
            hasErrorNotifications = true,
            isExpiredParent = false,
          ),
          modifier = Modifier.size(size)
        ) {
          ExpiredEnterpriseAppLogo(companyLogoUrl, size, companyName)
        }
      }
    },
    text = {
      withCompanyName(
        companyName = companyName,
        textModifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_DESCRIPTION_TEXT"),
        onOverflow = { companyHasOverflow = it },
        content = {
          expiredEnterpriseNameContent(name, i18n) { nameHasOverflow = it }
        }
      )
    }
  )
}
