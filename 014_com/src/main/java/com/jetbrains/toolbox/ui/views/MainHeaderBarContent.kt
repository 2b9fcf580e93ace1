/*
 * Builds the header row that names the company managing this installation, linking the name to the
 * enterprise server only for an admin account and showing plain text otherwise. It reads three
 * Compose State values during composition, so a change to any of them recomposes the row. After
 * the name it shows either a Loader around LoaderContent or an enterprise authentication warning,
 * never both.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.isOverriddenAuth

import androidx.compose.ui.platform.UriHandler

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun MainHeaderBarContent(i18n: I18n, actualConfig: TbeMachineConfig, enterpriseAuthState : State<String?>, activeEnterpriseAccountState : State<ToolboxEnterpriseAccount?>, uriHandler : UriHandler, enterpriseAccountProvider: ToolboxEnterpriseAccountProvider, enterpriseConfigState : State<EnterpriseConfig?>) {
  Row(Modifier.fillMaxWidth().padding(start = 59.dp).offset(y = (-3).dp)) {
    val activeEnterpriseAccount = activeEnterpriseAccountState.value
    // Comparing with true treats a null account like a non-admin, so it gets the plain-text form.
    if (activeEnterpriseAccount?.isAdmin == true) {
      Text(i18n.tr("managed by") + " ")
      Link(actualConfig.companyName, url = actualConfig.tbeServerUrl, external = true, color = CrystalPalette.General.primaryText.current)
    } else {
      Text(i18n.tr("managed by") + " " + actualConfig.companyName)
    }

    // This test and the warning's test need opposite null states of enterpriseAuthState, so the
    // two never appear together.
    if (enterpriseAuthState.value != null) {
      Spacer(Modifier.width(1.unit))
      Loader {
        LoaderContent(i18n, uriHandler, enterpriseAccountProvider, actualConfig)
      }
    }
    // Warn when no non-expired account is active and the auth is not overridden
    if (enterpriseAuthState.value == null && !enterpriseConfigState.value.isOverriddenAuth() && activeEnterpriseAccountState.value?.expired != false) {
      Spacer(Modifier.width(1.unit))
      EnterpriseAuthenticationWarning(actualConfig)
    }
  }
}
