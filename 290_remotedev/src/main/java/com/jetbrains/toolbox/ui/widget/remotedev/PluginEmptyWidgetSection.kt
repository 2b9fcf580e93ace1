/*
 * Renders the empty-state section for a dev environment provider. The header shows the provider
 * name, opens the provider when clicked and offers an add-connection action. The body shows a
 * description and a call-to-action, each taken from the provider or from a default.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.model.SectionId

@Composable
fun PluginEmptyWidgetSection(sectionId: SectionId, provider: DevEnvironmentProvider, modifier: Modifier = Modifier) = WithActionContext({
  // Actions triggered inside this section are bound to the provider's plugin
  with(UIDataKeys.pluginRawId, provider.id.rawPluginId)
}) {
  val openProviderCallback = rememberActionCallback(UIActions.navigateToGatewayProvider)
  val addConnection = rememberActionCallback(UIActions.addConnection)
  WidgetEmptySection(sectionId = sectionId, modifier = modifier) {
    header(sectionId, openProviderCallback) {
      title { Text(provider.name) }
      leadingAction(addConnection) {
        ConnectionMenu(sortedProviders = emptyList(), hasFavorites = false)
      }
    }
    val content = emptySectionContent(provider)
    description(content.description)
    // The call-to-action reuses the header's addConnection callback, so both entry points run the
    // same action.
    cta(content.cta) {
      addConnection()
    }
  }
}

@Composable
private fun emptySectionContent(provider: DevEnvironmentProvider): EmptySectionContent {
  val i18n = LocalI18n.current
  // The provider's description is translated with the current I18n, and when it is null the
  // default text is translated instead.
  val description = provider.noEnvironmentsDescription?.let(i18n::tr) ?: i18n.tr("No content found")
  // Unlike the description, the provider's CTA text is used as it is, and only the default goes
  // through trl.
  val cta = provider.noEnvironmentsCtaText ?: trl("Get started")
  return EmptySectionContent(description, cta)
}
