/*
 * Renders a details screen for one plugin from the state flow of an AboutPluginViewModel: a title,
 * the description, and optional organization, authors and source-code sections, plus a footer
 * action. The main composable collects the state and, based on the bundled flag, picks one of two
 * private footers. Each footer collects the same state flow itself and calls viewModel.install()
 * on click. Links are written as tagged-text [url] markup and opened through the platform URI
 * handler.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun GatewayAboutPluginView(viewModel: AboutPluginViewModel) {
    // collectAsState turns the flow into Compose state, so every new state the view model emits
    // recomposes this view.
    val viewState by viewModel.state.collectAsState()
    val availablePluginViewState = viewState.availablePlugin

    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // footerVisible is the negation of alreadyInstalled, so once the plugin is installed neither
    // the install nor the enable button is shown.
    IslandView(
        ViewTitle(availablePluginViewState.name.notr()),
        footerVisible = !viewState.alreadyInstalled,
        footerContent = {
            if (availablePluginViewState.bundled) {
                BundledPluginViewFooter(viewModel)
            } else {
                MarketplacePluginViewFooter(viewModel)
            }
        },
        islandPaddings = PaddingValues(
            start = 1.unit,
            top = 0.unit,
            end = 1.unit,
            bottom = 1.unit,
        )
    ) {
        ScrollableColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(2.5.unit),
        ) {
            VerticalZebra(
                verticalSpacing = 1.unit,
            ) {
                Text(
                    text = availablePluginViewState.description.description
                )

                // The Organization header and entry appear only when organization is non-null.
                availablePluginViewState.description.organization?.let { organization ->
                    Text(
                        text = i18n.tr("Organization"),
                        style = MaterialTheme.typography.h4,
                    )
                    val linkToWebsite = i18n.tr("Link to website")
                    // With a url, the name is followed by a link whose label is the localized
                    // "Link to website". For example, name N and url U give "N [url]U|Link to
                    // website[/url]". Without a url, only the plain name is shown.
                    val organizationText = if (organization.url != null) {
                        "${organization.name} [url]${organization.url}|${linkToWebsite}[/url]"
                    } else {
                        organization.name
                    }
                    // Keying remember on uriHandler keeps the same callback instance across
                    // recompositions until the handler itself changes.
                    TaggedText(
                        text = organizationText,
                        onLinkClick = remember(uriHandler) { uriHandler::openUri },
                    )
                }

                // The section is skipped when authors is null and also when it is empty, so a
                // header never appears without entries under it.
                availablePluginViewState.description.authors?.takeIf { it.isNotEmpty() }?.let { authors ->
                    Text(
                        text = i18n.tr("Authors"),
                        style = MaterialTheme.typography.h4,
                    )
                    for (author in authors) {
                        // The label is looked up inside the loop, once for each author.
                        val linkToProfile = i18n.tr("Link to profile")
                        // A null or blank link falls through to the run branch, which shows the
                        // bullet and name with no link markup.
                        author.link?.takeIf { it.isNotBlank() }?.let {
                            val text = "•  ${author.name} [url]${author.link}|${linkToProfile}[/url]"
                            TaggedText(
                                text = text,
                                onLinkClick = remember(uriHandler) { uriHandler::openUri },
                            )
                        } ?: run {
                            TaggedText("•  ${author.name}")
                        }
                    }
                }

                // A null or blank url hides both the header and the link. Unlike the other links,
                // this markup has no |label part.
                availablePluginViewState.description.sourceCodeUrl?.takeIf { it.isNotBlank() }?.let { sourceCodeUrl ->
                    Text(
                        text = i18n.tr("Source code"),
                        style = MaterialTheme.typography.h4,
                    )
                    TaggedText(
                        text = "[url]$sourceCodeUrl[/url]",
                        onLinkClick = remember(uriHandler) { uriHandler::openUri },
                    )
                }
            }
        }
    }
}

/**
 * Shows either an install button or a progress loader, depending on whether the plugin has an
 * action in progress.
 */
@Composable
private fun MarketplacePluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = LocalI18n.current

    val viewState by viewModel.state.collectAsState()
    val availablePluginViewState = viewState.availablePlugin

    // The two FastFadeInOut blocks below take opposite flags. Stacked at the top start of the Box,
    // they fade between the button and the loader in the same place.
    val displayProgress =
        availablePluginViewState.actionProgress != null //displaying progress has priority over displaying button

    Box(contentAlignment = Alignment.TopStart) {
        FastFadeInOut(!displayProgress) {
            Button(
                text = i18n.tr("Install {{pluginName}}", "pluginName" to availablePluginViewState.name),
                enabled = true,
                onClick = remember(viewModel) { { viewModel.install() } }
            )
        }
        FastFadeInOut(displayProgress) {
            val actionProgress = availablePluginViewState.actionProgress
            // actionProgress is read and checked again here, because displayProgress is only a
            // Boolean and does not make the value non-null inside this lambda.
            if (actionProgress != null) {
                // value and state are separate flows, each collected, so the loader's progress and
                // its title update independently.
                val progressValue by actionProgress.value.collectAsState()
                val progressState by actionProgress.state.collectAsState()
                Loader(
                    modifier = Modifier.heightIn(min = 3.unit),
                    progress = progressValue,
                ) {
                    Text(text = progressState.title.localize(i18n))
                }
            }
        }
    }
}

/**
 * The label says Enable, but the click calls the same install() as the marketplace footer, and
 * this footer shows no progress.
 */
@Composable
private fun BundledPluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = LocalI18n.current

    val viewState by viewModel.state.collectAsState()
    val availablePluginViewState = viewState.availablePlugin

    Button(
        text = i18n.tr("Enable {{pluginName}}", "pluginName" to availablePluginViewState.name),
        enabled = true,
        onClick = remember(viewModel) { { viewModel.install() } }
    )
}
