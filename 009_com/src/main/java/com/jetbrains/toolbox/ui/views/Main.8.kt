/*
 * Shows an enterprise login warning whose text names the company from the machine config, followed
 * by an external "Log in" link. The warning's expanded flag is local remembered state, toggled
 * through the expand and collapse callbacks passed to AuthenticationWarning. Clicking the link
 * launches a coroutine in accountManager's scope that asks OS integration to log in with the
 * enterprise provider's id, name and icon.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import org.jetbrains.crystal.Link
import kotlinx.coroutines.launch
import org.jetbrains.crystal.geometry.unit

// Tells the user to log in to the company's enterprise account and offers a link to do so.
@Composable
private fun EnterpriseAuthenticationWarning(
  actualConfig: TbeMachineConfig,
  iconTint: Color = WARNING_TEXT_COLOR.current,
) {
  // Kept across recompositions, so the warning stays expanded or collapsed until one of the two
  // callbacks changes it.
  var expanded by remember { mutableStateOf(false) }
  // These locals are read here, during composition, because the onClick lambda runs later outside
  // composition, where .current cannot be called.
  val accountManager = LocalAccountManager.current
  val accountProvider = accountManager.enterprise
  val i18n = LocalI18n.current
  val osIntegrationManager = LocalOsIntegration.current
  AuthenticationWarning(
    expanded = expanded,
    expand = { expanded = true },
    collapse = { expanded = false },
    iconTint = iconTint
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The {{companyName}} placeholder is filled from the pair's value, the config's companyName.
      Text(
        i18n.tr(
          "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
          "companyName" to actualConfig.companyName
        )
      )
    }
  }
  // Adds a one-unit horizontal gap between the warning and the link.
  Spacer(modifier = Modifier.width(1.unit))
  Link(
    text = i18n.tr("Log in"),
    onClick = {
      accountManager.launch {
        // An empty configurationUrl is sent as null, so no custom server URL is passed; a
        // non-empty URL is passed unchanged.
        osIntegrationManager.login(
          providerId = accountProvider.providerId,
          providerDisplayName = accountProvider.name,
          providerIcon = accountProvider.icon,
          customServerUrl = if (actualConfig.configurationUrl.isEmpty()) null else actualConfig.configurationUrl,
        )
      }
    },
    external = true,
  )
}
