/*
 * Shows a hint for one Space domain: a log-in-again prompt when that domain's account session has
 * expired, otherwise a note that there are no favorite projects yet, with a link to the instance's
 * projects page. The domain selects both the service instance, which supplies the projects URL,
 * and the account, which supplies the expiry flag. Both messages are translated TaggedText, and
 * clicking their [url] tag opens a link through the given UriHandler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

@Composable
private fun SpaceAccountHintContent(
    spaceInstances: List<SpaceServiceInstance>,
    domain: String?,
    accounts: StateFlow<List<SpaceAccount>>,
    i18n: I18n,
    uriHandler: UriHandler,
) {
    val spaceInstance = spaceInstances.firstOrNull { it.domain == domain }
    val instanceUrl = spaceInstance?.instanceUrl ?: "https://$domain"
    // This collects the StateFlow as a Compose State, so later account emissions
    // recompose this hint.
    val account = accounts.collectAsState().value.firstOrNull { it.domain == domain }
    // isExpired is null when no account matches the domain, and that case falls through to the
    // favorites hint.
    val isExpired = account?.expired
    val accountManager = LocalAccountManager.current
    // The login link is not opened directly: the clicked URL goes through space.initiateLogin, and
    // its result is what gets opened.
    val space = accountManager.space

    if (isExpired == true) {
        TaggedText(
            text = i18n.tr(
                "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
                "spaceURL" to account?.instanceUrl
            ),
            modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
            onUrlClick = {
                uriHandler.openUri(space.initiateLogin(it))
            }
        )
    } else {
        TaggedText(
            text = i18n.tr(
                "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                "projectsURL" to "$instanceUrl/p",
                "appName" to "Toolbox App"
            ),
            modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
            onUrlClick = {
                uriHandler.openUri(it)
            }
        )
    }
}
