/*
 * Shows a loading screen while a provider's page is being prepared. Two public composables place
 * the same private content in different frames: one uses the main header, which takes the
 * self-update, refresher and provider-selector view models, and one uses a plain view. The shared
 * content centres a loader with a localized message. Below it sits a "Report issue" link whose URL
 * is built from the provider name. Nothing is remembered between recompositions; everything comes
 * from the arguments and composition locals.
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
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun GatewayProviderLoadingPage(
    providerName: String,
    selfUpdates: SelfUpdateViewModel,
    applicationsRefresher: ApplicationsRefresher,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
) {
    // The trailing lambda becomes the body under the header; the view models are only forwarded
    // here.
    GatewayViewWithMainHeader(
        ViewTitle(notr(providerName)),
        selfUpdates,
        applicationsRefresher,
        providerSelectorViewModel,
        backgroundColors
    ) {
        CommonLoadingPageContent(providerName)
    }
}

@Composable
fun GatewayEnvironmentLoadingPage(
    providerName: String,
    backgroundColors: BackgroundColors,
) {
    GatewayView(
        ViewTitle(notr(providerName)),
        backgroundColors = backgroundColors,
    ) {
        CommonLoadingPageContent(providerName)
    }
}

@Composable
private fun CommonLoadingPageContent(providerName: String) {
    // Both values come from composition locals, so an ancestor must provide LocalI18n.
    val i18n = LocalI18n.current
    val linkHandler = LocalUriHandler.current

    // The bottom padding of one tab height shrinks the area the column is centred in, so the
    // content sits above the page's true centre.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight).width(200.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading {{plugin}} page…", "plugin" to providerName))
        }

        Spacer(Modifier.height(24.dp))

        WithContentColor(CrystalPalette.General.secondaryText.current) {
            // The template uses [url]target|label[/url] markup that TaggedText turns into a link,
            // with the placeholder filled by the generated report URL.
            @Suppress("HardCodedStringLiteral")
            val body = i18n.tr(
                "[url]{{youTrackUrl}}|Report issue[/url]",
                "youTrackUrl" to generateReportIssueUrl(providerName),
            )

            TaggedText(
                text = body,
                onLinkClick = { linkHandler.openUri(it) },
            )
        }
    }
}
