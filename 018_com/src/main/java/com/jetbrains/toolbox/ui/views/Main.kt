/*
 * Provides the Compose pieces of a provider selector menu: a logo, icon-and-text menu items, and
 * provider rows that show an update either as a badge over the icon or as an inline icon beside
 * the name. A provider row draws its image data when present and otherwise an avatar built from
 * its name and id. A recursive helper computes indentation from a progress item's parent chain. A
 * comparator puts the fixed ids first, in their listed order, and then sorts the other providers
 * by name.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromData
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.running
import com.jetbrains.toolbox.platform.images.assets.vector.update
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Size of the update badge drawn over the bottom-end corner of a provider icon.
 */
private val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

@Composable
private fun AppLogoImage() {
    HorizontalZebra(
        space = 1.5.unit,
        modifier = Modifier.padding(1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val logoResource = MAIN_ATLAS.token("jbtb/toolbox-logo")
        val pointerScale = LocalPointerScale.current
        // The image is sized from the atlas token's own width and height, converted through the
        // current pointer scale.
        AutoscaledResourceImage(
            logoResource,
            modifier = Modifier.size(logoResource.w.toUDp(pointerScale), logoResource.h.toUDp(pointerScale))
        )
    }
}

@Composable
private fun ProvidersMenuItem(text: String, icon: ImageVector, modifier: Modifier = Modifier) {
    HorizontalZebra(
        modifier = modifier,
        space = 1.unit
    ) {
        // Wrapping the icon in alignedByBaseline lets it share a baseline with the text that
        // follows.
        alignedByBaseline {
            Icon(imageVector = icon, contentDescription = null)
        }
        Text(
            text = text,
            modifier = Modifier.alignByBaseline()
        )
    }
}

@Composable
private fun RecentsMenuItem() {
    val i18n = LocalI18n.current

    ProvidersMenuItem(i18n.tr("Recents"), Gateway.running)
}

@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = 2.unit) {
    // When the provider has no icon data, the elvis branch draws an Avatar from its name and id at
    // the same size instead.
    provider.icon?.let { imageData ->
        val modifier = Modifier.size(imageSize)
        // The tint is always resolved; it is only applied to masked images
        val filter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        ImageFromData(
            imageData = imageData,
            modifier = modifier,
            colorFilter = if (imageData.withMask) filter else null,
        )
    } ?: Avatar(
        text = provider.name,
        id = provider.id,
        size = imageSize,
        shape = MaterialTheme.shapes.small
    )
}

@Composable
private fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
    Icon(
        modifier = modifier,
        imageVector = Gateway.update,
        contentDescription = null,
        tint = CrystalPalette.Blues.primaryAccent.current,
    )
}

@Composable
private fun ProvidersListItem(
    provider: ProviderSelectorViewState,
    updateNotificationType: ProviderUpdateNotification,
    modifier: Modifier = Modifier,
    forceUpdateNotification: Boolean = false
) {

    // An update marker is shown if the provider reports one or the caller forces it, for example
    // for a preview.
    val providerWithUpdate = provider.updateAvailable || forceUpdateNotification

    HorizontalZebra(
        space = 1.unit,
        modifier = modifier
    ) {
        alignedByBaseline {
            Box {
                ProvidersListItemIcon(provider)
                // The badge is drawn inside the same Box as the icon and aligned to BottomEnd, so
                // it overlays the icon rather than taking its own space.
                if (providerWithUpdate && updateNotificationType == ProviderUpdateNotification.Badge) {
                    ProviderListItemUpdateIcon(
                        Modifier
                            .size(DefaultBadgeSize)
                            .align(Alignment.BottomEnd)
                        )
                }
            }
        }
        // In InlineIcon mode the name is drawn with the update icon beside it; in Badge mode, or
        // with no update, the name is plain text.
        if (providerWithUpdate && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline()) {
                ProviderListItemUpdateIcon(Modifier)
            }
        } else {
            Text(
                text = provider.name,
                modifier = Modifier.alignByBaseline()
            )
        }
    }
}

@Composable
private fun ProvidersListItemWithHotkey(
    provider: ProviderSelectorViewState,
    notificationType: ProviderUpdateNotification,
    hotkey: Hotkey,
    modifier: Modifier = Modifier
) {
    MenuItemWithHotkey(hotkey) {
        ProvidersListItem(provider, notificationType, modifier)
    }
}

private fun getIndentation(
    progresses: List<ProgressViewState>,
    id: String?,
    level: Int = 0,
    isLastChild: Boolean = false
): Int {
    // Walks up parentId links, adding 1 per ancestor found, and stops when no entry has the id.
    // The extra 2 applies only on the first step, because recursive calls leave isLastChild false.
    // For example, with B (parent A, last child) and A (no parent, not last), starting from B with
    // isLastChild true gives 2, then 3 at A, and returns 3.
    val parent = progresses.find { it.id == id } ?: return level
    if (parent.isLastChild) return getIndentation(progresses, parent.parentId, level + (if (isLastChild) 2 else 1))
    return getIndentation(progresses, parent.parentId, level + 1)
}

private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")
/**
 * Returns a negative value when left should sort first.
 */
private class ProviderSelectorViewStateComparator : Comparator<ProviderSelectorViewState> {
    override fun compare(left: ProviderSelectorViewState, right: ProviderSelectorViewState): Int {

        // Both ids are fixed: order by list position, so "local" (0) comes before "ssh" (1). Only
        // one is fixed: that one comes first. Neither is fixed: case-sensitive comparison of
        // names.
        if(left.id in wellKnownProviderOrder) {
            if(right.id in wellKnownProviderOrder) {
                return wellKnownProviderOrder.indexOf(left.id).compareTo(wellKnownProviderOrder.indexOf(right.id))
            }
            return -1
        }
        if(right.id in wellKnownProviderOrder) {
            return 1
        }
        return left.name.compareTo(right.name)
    }
}
