/*
 * Builds the widget section shown when a provider has no environments. It has a header titled with
 * the provider's name, a description and a call-to-action button. The header and the button share
 * one callback, remembered for the provider.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.model.SectionId

@Composable
fun PluginEmptyWidgetSection(
    sectionId: SectionId,
    provider: DevEnvironmentProvider,
    modifier: Modifier = Modifier,
) {
    val openProviderCallback = rememberOpenProviderCallback(provider)

    WidgetEmptySection(
        sectionId = sectionId,
        modifier = modifier,
    ) {
        header(sectionId, openProviderCallback) {
            title {
                Text(provider.name)
            }
        }

        val content = emptySectionContent(provider)
        description(content.description)
        cta(content.cta) { openProviderCallback() }
    }
}

@Composable
private fun emptySectionContent(provider: DevEnvironmentProvider): EmptySectionContent {
    val i18n = LocalI18n.current
    // A description supplied by the provider is translated; without one, a default text is
    // translated instead.
    val description = provider.noEnvironmentsDescription?.let { i18n.tr(it) }
        ?: i18n.tr("No content found")
    // The call-to-action text stays a localizable string and is not translated here, unlike the
    // description.
    val cta = provider.noEnvironmentsCtaText ?: trl("Get started")
    return EmptySectionContent(description, cta)
}
