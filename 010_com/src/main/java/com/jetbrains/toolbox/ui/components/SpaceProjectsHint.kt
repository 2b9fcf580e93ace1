/*
 * Shows one of two translated hints with embedded links, chosen by whether the account for domain
 * is expired. A link in the expired-session text first goes through space.initiateLogin, and the
 * opened URI is whatever that returns. A link in the other text opens unchanged through
 * uriHandler. Both texts use the same padding.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

private class SpaceProjectsHint(
  private val instanceViewState: SpaceInstanceViewState,
  private val accounts: StateFlow<List<SpaceAccount>>,
  private val i18n: I18n,
  private val domain: String,
  private val uriHandler: UriHandler,
) {
  @Composable
  operator fun invoke() {
    val instanceUrl = instanceViewState.instanceUrl
    // Takes the first account whose domain matches. If none matches, account and isExpired are
    // both null.
    val account = accounts.value.firstOrNull { it.domain == domain }
    val isExpired = account?.expired
    val space = LocalAccountManager.current.space
    // Comparing to true treats null, meaning no matching account, the same as false, so that case
    // shows the favorites hint. This branch also guarantees account is non-null, which the !!
    // below relies on.
    if (isExpired == true) {
      TaggedText(
        text = i18n.tr(
          "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
          "spaceURL" to account!!.instanceUrl
        ),
        modifier = Modifier
          .padding(
            horizontal = APP_HORIZONTAL_PADDING,
            vertical = 0.75.unit
          ),
        onLinkClicked = { link -> uriHandler.openUri(space.initiateLogin(link)) }
      )
    } else {
      // The projects link is instanceUrl with "/p" appended. appName is filled with a fixed string
      // rather than a translated one.
      TaggedText(
        text = i18n.tr(
          "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
          "projectsURL" to "$instanceUrl/p",
          "appName" to "Toolbox App"
        ),
        modifier = Modifier
          .padding(
            horizontal = APP_HORIZONTAL_PADDING,
            vertical = 0.75.unit
          ),
        onLinkClicked = { link -> uriHandler.openUri(link) }
      )
    }
  }
}
