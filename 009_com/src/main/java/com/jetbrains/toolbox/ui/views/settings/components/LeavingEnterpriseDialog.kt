/*
 * Asks the user to confirm leaving the organization. Confirming launches a coroutine in the
 * enterprise config manager's scope that passes the primary account (null by default), account
 * provider, config manager, dismiss callback and the click's generator to
 * leavingEnterpriseDialogCoroutine. Cancelling only reports the dismissal through onDismissAction,
 * converted with toFusUIGenerator.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator

import org.jetbrains.crystal.Dialog

@Composable
internal fun LeavingEnterpriseDialog(
  primary: ToolboxEnterpriseAccount? = null,
  onDismissAction: (FusEnums.UIGenerator) -> Unit
) {
  // These locals are read during composition, because the click lambda and the coroutine run
  // outside it and cannot read them there.
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val enterpriseAccountProvider = LocalAccountManager.current.enterprise
  val i18n = LocalI18n.current

  Dialog(
    title = i18n.tr("Are you sure you want to leave the organization?"),
    buttonText = i18n.tr("Leave"),
    buttonOnClick = { generator ->
      enterpriseConfigManager.launch {
        // The config manager's scope owns this coroutine, so its lifetime does not depend on the
        // dialog staying in composition.
        leavingEnterpriseDialogCoroutine(
          primary,
          enterpriseAccountProvider,
          enterpriseConfigManager,
          onDismissAction,
          generator
        )
      }
    },
    tooltipText = i18n.tr("Leaving Organization"),
    dismissButtonText = i18n.tr("Cancel"),
    dismissButtonOnClick = {
      onDismissAction(it.toFusUIGenerator())
    }
  )
}
