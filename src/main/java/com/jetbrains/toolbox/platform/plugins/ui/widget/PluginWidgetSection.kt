package com.jetbrains.toolbox.platform.plugins.ui.widget

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionItemScope
import org.jetbrains.crystal.Image

/**
 * Composable that renders a single section in the plugin widget: a header with the provider name
 * that opens the provider screen, followed by the provider's environments.
 *
 * It is a `WidgetSectionItem` under the hood.
 */
@Composable
public fun PluginWidgetSection(
    sectionId: SectionId,
    provider: DevEnvironmentProvider,
    environments: List<DevEnvironment>,
    modifier: Modifier = Modifier,
) {
    /**
     * Underneath the provider name in this widget, there's a list of environments; clicking the
     * provider name should take the user to the full provider screen, in which they can interact
     * with the given dev env provider.
     */
    val openProviderCallback: () -> Unit = rememberOpenProviderCallback(provider = provider)
    // The content lambda is remembered and rebuilt only when the section, callback, environment
    // list or provider changes. The callback is a key so that a change in the navigation action's
    // enabled state reaches the header and items.
    WidgetSectionItem(
        sectionId = sectionId,
        modifier = modifier,
        content =
            remember<WidgetSectionItemScope.() -> Unit>(sectionId, openProviderCallback, environments, provider) {
                {
                    header(sectionId = sectionId, onClick = openProviderCallback) {
                        title { Text(text = provider.name) }
                    }
                    // Items are keyed by environment id, so an environment keeps its item identity
                    // when the list is reordered or other entries are added or removed.
                    items(elements = environments, key = { env -> env.id }) { env, itemModifier ->
                        val envName: String by env.name.collectAsState()
                        // Every environment item uses the provider callback, so clicking one opens
                        // the provider screen rather than one for that environment. The title
                        // follows env.name as it changes.
                        SmallItem(
                            title = {
                                ItemTitle(
                                    title = envName,
                                )
                            },
                            onClick = openProviderCallback,
                            // The custom padding replaces the item's default content padding.
                            contentPadding =
                                PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            modifier = itemModifier,
                            icon = {
                                // Each environment item shows the provider icon, if there is one.
                                Image(
                                    image = provider.icon?.image,
                                    modifier = Modifier.size(it),
                                )
                            },
                        )
                    }
                }
            },
    )
}
