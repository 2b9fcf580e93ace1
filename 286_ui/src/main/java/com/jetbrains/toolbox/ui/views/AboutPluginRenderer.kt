/*
 * Renders the about screen for a plugin offered through the gateway. AboutPluginView collects the
 * view model's state flow and fills a section with the plugin description, a separator and a
 * metadata list, plus a footer picked from that state. PluginMetadata adds one name/value entry
 * for each optional field that is present, and link fields become TaggedText whose clicks go to
 * the platform URI handler. Both footer variants call viewModel.install(); only the marketplace
 * one switches to a progress loader while an action is running.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun AboutPluginView(data: Screen.GatewayAboutPlugin, viewModel: AboutPluginViewModel) {
    View(data) {
        val viewState by viewModel.state.collectAsState()
        val availablePluginViewState = viewState.availablePlugin

        // When alreadyInstalled is true the footer is null, so no action button appears. Otherwise
        // bundled plugins get the Enable footer and all others get the Install footer.
        section.fill(
            footer = if (viewState.alreadyInstalled) {
                null
            } else {
                { if (availablePluginViewState.bundled) BundledPluginViewFooter(viewModel) else MarketplacePluginViewFooter(viewModel) }
            }
        ) {
            Column {
                Text(availablePluginViewState.description.description)
                separator()

                SpacedColumn(3.unit) {
                    PluginMetadata(availablePluginViewState)
                }
            }
        }
    }
}

@Composable
fun PluginMetadata(availablePluginViewState: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val headerTypography = MaterialTheme.typography.h4

    // Each entry below is skipped when its source value is null. Authors are also skipped when the
    // list is empty, and the source code URL when it is blank.
    availablePluginViewState.version?.let { version ->
        PluginMetadataEntry(
            name = { Text(i18n.tr("Version"), style = headerTypography) },
            value = { Text(version.value) },
        )
    }

    // With no url, only the organization name shows. With a url, three spaces and a
    // [url]target|label[/url] segment labelled with the translated "Website" are appended.
    // remember(uriHandler) keeps the same click callback until the handler changes.
    availablePluginViewState.description.organization?.let { organization ->
        PluginMetadataEntry(
            name = { Text(i18n.tr("Organization"), style = headerTypography) },
            value = {
                val linkToWebsite = i18n.tr("Website")
                val organizationText = if (organization.url == null) {
                    organization.name
                } else {
                    "${organization.name}   [url]${organization.url}|${linkToWebsite}[/url]"
                }
                TaggedText(organizationText, onClick = remember(uriHandler) { uriHandler::openUri })
            },
        )
    }

    availablePluginViewState.description.authors?.takeIf { it.isNotEmpty() }?.let { authorList ->
        PluginMetadataEntry(
            name = { Text(i18n.tr("Authors"), style = headerTypography) },
            value = {
                SpacedColumn(1.unit) {
                    authorList.forEach { author ->
                        val linkToProfile = i18n.tr("Profile")
                        // A blank author link counts as no link, so that author is shown as plain
                        // bulleted text without a Profile segment.
                        val link = author.link?.takeIf { it.isNotBlank() }
                        if (link == null) {
                            TaggedText("•  ${author.name}")
                        } else {
                            TaggedText(
                                "•  ${author.name}   [url]${author.link}|${linkToProfile}[/url]",
                                onClick = remember(uriHandler) { uriHandler::openUri }
                            )
                        }
                    }
                }
            },
        )
    }

    // Unlike the organization and author links, this segment has no label part, so the URL text
    // itself is shown.
    availablePluginViewState.description.sourceCodeUrl?.takeIf { it.isNotBlank() }?.let { sourceCodeUrl ->
        PluginMetadataEntry(
            name = { Text(i18n.tr("Source code"), style = headerTypography) },
            value = {
                TaggedText("[url]${sourceCodeUrl}[/url]", onClick = remember(uriHandler) { uriHandler::openUri })
            }
        )
    }
}

/**
 * Stacks the name slot above the value slot with 1 unit of spacing, each in its own Box.
 */
@Composable
private fun PluginMetadataEntry(
    name: @Composable () -> Unit,
    value: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    SpacedColumn(1.unit, modifier) {
        Box {
            name()
        }
        Box {
            value()
        }
    }
}

@Composable
private fun MarketplacePluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = LocalI18n.current
    // Reads the state flow itself instead of taking state from the caller, so progress updates
    // recompose this footer directly.
    val viewState by viewModel.state.collectAsState()
    val availablePluginViewState = viewState.availablePlugin
    // A non-null actionProgress means an install action is under way. The button and the loader
    // fade on opposite values of this flag inside one Box, so one replaces the other in the same
    // place.
    val displayProgress = availablePluginViewState.actionProgress != null

    Box {
        FastFadeInOut(!displayProgress) {
            // remember(viewModel) keeps the onClick lambda stable across recompositions until the
            // view model changes.
            Button(
                i18n.tr("Install {{pluginName}}", "pluginName" to availablePluginViewState.name),
                primary = true,
                onClick = remember(viewModel) { { viewModel.install() } },
            )
        }
        FastFadeInOut(displayProgress) {
            availablePluginViewState.actionProgress?.let {
                // The progress value and the progress state are separate flows that are collected
                // independently. The loader's title is the localized title of the current state,
                // and its height is at least 3 units.
                val progressValue by it.value.collectAsState()
                val progressState by it.state.collectAsState()
                Loader(Modifier.heightIn(min = 3.unit), progressValue) {
                    Text(progressState.title.localize(i18n))
                }
            }
        }
    }
}

/**
 * Shows the Enable button with no progress display, yet it triggers the same viewModel.install()
 * call as the marketplace footer.
 */
@Composable
private fun BundledPluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = LocalI18n.current
    val viewState by viewModel.state.collectAsState()
    val availablePluginViewState = viewState.availablePlugin
    Button(
        i18n.tr("Enable {{pluginName}}", "pluginName" to availablePluginViewState.name),
        primary = true,
        onClick = remember(viewModel) { { viewModel.install() } },
    )
}
