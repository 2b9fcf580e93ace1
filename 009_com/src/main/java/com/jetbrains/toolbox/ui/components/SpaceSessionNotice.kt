/*
 * Shows a notice for one domain: a log-in prompt when the stored account for that domain has
 * expired, otherwise a hint to add favorite projects. Tagged links are opened through the OS
 * integration manager, and the log-in link first goes through the space account provider's
 * initiateLogin. Accounts come from the StateFlow's current value on each recomposition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager

import kotlinx.coroutines.flow.StateFlow

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

private class SpaceSessionNotice(
  private val spaceInstances: List<SpaceServiceInstance>,
  private val domain: String,
  private val accounts: StateFlow<List<SpaceAccount>>,
  private val i18n: I18n,
  private val osIntegrationManager: OSIntegrationManager,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val instanceUrl = spaceInstances.find { it.domain == domain }?.instanceUrl ?: "https://$domain"

    val spaceAccount = accounts.value
      .find { it.domain == domain }
    // This is null when no account matches the domain, which leads to the favorites hint.
    val isExpired = spaceAccount?.expired

    val spaceAccountProvider = LocalAccountManager.current
      .space

    when {
      // Comparing with true handles the nullable Boolean, and a true value means an account was
      // found, so the !! below holds.
      isExpired == true -> {
        TaggedText(
          i18n.tr(
            msg = "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
            replacing = *arrayOf(
              "spaceURL" to spaceAccount!!.instanceUrl,
            )
          ),
          modifier = Modifier.padding(APP_HORIZONTAL_PADDING, 0.75.unit),
          onTagClick = {
            osIntegrationManager.openUrl(spaceAccountProvider.initiateLogin(it))
          }
        )
      }

      else -> {
        TaggedText(
          i18n.tr(
            msg = "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
            replacing = *arrayOf(
              "projectsURL" to "$instanceUrl/p",
              "appName" to "Toolbox App",
            )
          ),
          modifier = Modifier.padding(APP_HORIZONTAL_PADDING, 0.75.unit),
          onTagClick = {
            osIntegrationManager.openUrl(it)
          }
        )
      }
    }
  }
}
