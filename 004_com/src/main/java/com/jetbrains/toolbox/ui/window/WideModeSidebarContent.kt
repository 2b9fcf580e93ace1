/*
 * Builds the wide sidebar's scrolling item list inside a padded, rounded clip and keeps a
 * caller-owned height value current. Content is the entry point. It lays items out in a
 * VerticalZebra spaced by SidebarGap, in a fixed order: Recents, the entities placed after
 * Recents, a separator, Tools, and then the plugin-dependent section.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalPluginsIntegrationEnabled
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Scrollable, clipped content of the wide-mode sidebar: the navigation items, the rhizome-backed
 * extra screens and, when plugin integration is enabled, the provider connections and plugins.
 *
 * The measured content height (plus the top padding) is reported through [scrollableContentHeight].
 */
internal class WideModeSidebarContent(
    private val startPadding: Dp,
    private val topPadding: Dp,
    private val endPadding: Dp,
    private val cornerRadius: Dp,
    private val scrollState: ScrollState,
    private val density: Density,
    private val scrollableContentHeight: MutableState<Float>,
    private val listViewModel: ProvidersListViewModel,
    private val i18n: I18n,
) {

    @Composable
    fun Content() {
        // Clip comes after padding, so the rounded corners cut the scrolled items at the inset
        // edge rather than at the outer bounds.
        Box(
            Modifier
                .padding(start = startPadding, top = topPadding, end = endPadding)
                .clip(RoundedCornerShape(cornerRadius)),
        ) {
            // onGloballyPositioned follows verticalScroll, so it sees the full content height, not
            // the viewport. The callback is remembered per density and top padding, so it is
            // rebuilt only when those change.
            VerticalZebra(SidebarGap, Modifier.verticalScroll(scrollState).onGloballyPositioned(remember(density, topPadding) { {
                // Example: content 400 px tall with an 8 dp top padding at density 2 stores 416
                // px.
                scrollableContentHeight.value = it.size.height + with(density) { topPadding.toPx() }
            } })) {
                SidebarItem("Recents", GenericImageKeys.running.uiImage, Screen.Recents)
                // Sorting by eid makes the items follow eid order rather than the order in which
                // entities returns them.
                SidebarItemEntity
                        .entities(SidebarItemEntity.PositionToDisplay.AfterRecents)
                        .sortedBy { it.eid }
                        .forEach {hostEntity ->
                            SidebarItem(hostEntity.text, hostEntity.iconSource, Screen.RhizomeBacked(hostEntity.screen))
                        }
                SidebarSeparator()
                SidebarItem("Tools", GenericImageKeys.local.uiImage, Screen.Main)
                // The Connections block, the separator and Plugins all appear only when plugin
                // integration is on.
                if (LocalPluginsIntegrationEnabled.current) {
                    // Because collection happens inside the condition, providers are observed only
                    // while integration is on; each new state recomposes this block.
                    val providers by listViewModel.state.collectAsState()
                    // An empty provider list drops the Connections header and its items, but the
                    // separator and Plugins still follow.
                    if (!providers.isEmpty()) {
                        SidebarSeparator(i18n.tr("Connections"))
                        // A provider without an icon passes a null image to its item.
                        providers.forEach { provider ->
                            SidebarItem(provider.description, provider.icon?.let { it.uiImage }, Screen.GatewayProvider(provider.providerId))
                        }
                    }
                    SidebarSeparator()
                    SidebarItem("Plugins", GenericImageKeys.plugin.uiImage, Screen.GatewayPlugins)
                }
            }
        }
    }
}
