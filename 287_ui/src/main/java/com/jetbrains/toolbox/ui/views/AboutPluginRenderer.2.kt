/*
 * Renders the about screen for a plugin: the body shows the plugin's description and a list of
 * metadata, and a footer action appears only while the plugin is not yet installed. Each
 * composable collects viewModel.state as Compose state, so every new state recomposes the body and
 * the footer. The only call back into the view model is install(), which both footers use. Each
 * metadata row is optional and is skipped when its value is null or empty. Links are written as
 * tagged [url] markup for TaggedText and open through the platform URI handler.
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
internal fun AboutPluginView(data: Screen.GatewayAboutPlugin, viewModel: AboutPluginViewModel) {
  View(data) {
    val viewState by viewModel.state.collectAsState()
    val availablePlugin = viewState.availablePlugin

    // The footer is null once the plugin is installed, so no action is shown. Otherwise bundled
    // plugins get an Enable button and all others get an Install button.
    section.fill(footer = if (!viewState.alreadyInstalled) {
      {
        if (availablePlugin.bundled) {
          BundledPluginViewFooter(viewModel)
        }else{
          MarketplacePluginViewFooter(viewModel)
        }
      }
    } else {
      null
    }) {
      Column {
        Text(availablePlugin.description.description)
        separator()
        SpacedColumn(spacing = 3.unit) {
          PluginMetadata(availablePlugin)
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

  // A null version leaves out the whole row, heading included.
  availablePluginViewState.version?.let {
    PluginMetadataEntry(name = { Text(i18n.tr("Version"), style = headerTypography) }, value = {
      Text(it.value)
    })
  }
  availablePluginViewState.description.organization?.let { organization ->
    PluginMetadataEntry(name = { Text(i18n.tr("Organization"), style = headerTypography) }, value = {
      val linkToWebsite = i18n.tr("Website")
      val organizationText = when (organization.url) {
        // Without a URL the organization shows as its plain name. With one, the name is followed
        // by a link labelled with the translated "Website".
        null -> organization.name
        else -> "${organization.name}   [url]${organization.url}|$linkToWebsite[/url]"
      }
      TaggedText(organizationText, onLinkClick = uriHandler::openUri)
    })
  }
  // The takeIf turns an empty list into null, so an empty author list hides the Authors heading as
  // well as the rows.
  availablePluginViewState.description.authors?.takeIf { it.isNotEmpty() }?.let { authors ->
    PluginMetadataEntry(name = { Text(i18n.tr("Authors"), style = headerTypography) }, value = {
      SpacedColumn(spacing = 1.unit) {
        authors.forEach { author ->
          val linkToProfile = i18n.tr("Profile")
          // A blank link is treated like a missing one: an author whose link is only spaces gets a
          // plain bullet and no Profile link.
          val authorLink = author.link?.takeIf { it.isNotBlank() }
          if (authorLink == null) {
            TaggedText("\u2022  ${author.name}")
          } else {
            TaggedText(
              "\u2022  ${author.name}   [url]${author.link}|$linkToProfile[/url]",
              onLinkClick = uriHandler::openUri)
          }
        }
      }
    })
  }
  // A blank URL hides the row. Unlike the other links, this markup gives no label part after a
  // bar.
  availablePluginViewState.description.sourceCodeUrl?.takeIf { it.isNotBlank() }?.let {
    PluginMetadataEntry(name = { Text(i18n.tr("Source code"), style = headerTypography) }, value = {
      TaggedText("[url]$it[/url]", onLinkClick = uriHandler::openUri)
    })
  }
}

@Composable
private fun PluginMetadataEntry(name: @Composable () -> Unit,
                                value: @Composable () -> Unit,
                                modifier: Modifier = Modifier) {
  // Places the heading above its value, one unit apart.
  SpacedColumn(modifier = modifier, spacing = 1.unit) {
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
  val viewState by viewModel.state.collectAsState()
  val availablePlugin = viewState.availablePlugin
  // Whether progress exists decides which of the two overlapping children is shown. Both sit in
  // one Box, so the fades cross in the same space.
  val displayProgress = (availablePlugin.actionProgress) != null
  Box {
    // This condition is the complement of the next one, so only one child is meant to be visible
    // at a time.
    FastFadeInOut(!displayProgress) {
      Button(i18n.tr("Install {{pluginName}}", "pluginName" to availablePlugin.name),
             primary = true,
             onClick = { viewModel.install() })
    }

    FastFadeInOut(displayProgress) {
      // The let checks progress again, so this block renders nothing if progress is null.
      availablePlugin.actionProgress?.let { progressViewState ->
        val progressValue by progressViewState.value.collectAsState()
        // The progress value drives the loader's fill, while the separately collected state
        // supplies the localized title.
        val progressState by progressViewState.state.collectAsState()
        Loader(modifier = Modifier.heightIn(3.unit), progress = progressValue) {
          Text(progressState.title.localize(i18n))
        }
      }
    }
  }
}

@Composable
private fun BundledPluginViewFooter(viewModel: AboutPluginViewModel) {
  val i18n = LocalI18n.current
  val viewState by viewModel.state.collectAsState()
  val availablePlugin = viewState.availablePlugin

  // Calls the same install() as the marketplace footer, but shows no progress while it runs.
  Button(text = i18n.tr("Enable {{pluginName}}", "pluginName" to availablePlugin.name),
         primary = true,
         onClick = { viewModel.install() })
}
