/*
 * Renders the loading screens shown while a provider's page or an environment is prepared. Two
 * entry points wrap one shared body in different shells: one with the main header, self-update
 * state and provider selector, the other with a plain titled view. The body centres a spinner with
 * a localized loading message above a link for reporting an issue about that provider.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.theme.BackgroundColors
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Provider-level loading: the header shell gets the self-update and selector view models, so those
 * controls stay available while the content loads.
 */
@Composable
internal fun GatewayProviderLoadingPage(
    providerName: String,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
) = GatewayViewWithMainHeader(
    ViewTitle(providerName.notr()),
    selfUpdates,
    providerSelectorViewModel,
    backgroundColors
) {
    CommonLoadingPageContent(providerName)
}

/**
 * Environment variant: no header controls, only the title and background colours.
 */
@Composable
internal fun GatewayEnvironmentLoadingPage(
    providerName: String,
    backgroundColors: BackgroundColors
) = GatewayView(
    ViewTitle(providerName.notr()),
    backgroundColors = backgroundColors
) {
    CommonLoadingPageContent(providerName)
}

@Composable
private fun CommonLoadingPageContent(
    providerName: String
) {
    // The translator and link opener come from composition locals, so an enclosing scope must
    // provide both.
    val i18n = LocalI18n.current
    val linkHandler = LocalUriHandler.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(bottom = defaultTabHeight)
            .width(200.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            // The {{plugin}} placeholder is replaced with providerName, so "Foo" gives "Loading
            // Foo page…".
            SecondaryText(i18n.tr(
                "Loading {{plugin}} page\u2026",
                "plugin" to providerName
            ))
        }
        Spacer(Modifier.height(24.dp))
        WithContentColor(CrystalPalette.General.secondaryText.current) {
            // The string holds markup for one link whose target is the report URL generated for
            // this provider.
            val reportIssueHtmlLink = i18n.tr(
                "[url]{{youTrackUrl}}|Report issue[/url]",
                "youTrackUrl" to generateReportIssueUrl(providerName)
            )
            // Clicking the link passes its URL to the platform URI handler.
            TaggedText(reportIssueHtmlLink, onLinkClick = linkHandler::openUri)
        }
    }
}
