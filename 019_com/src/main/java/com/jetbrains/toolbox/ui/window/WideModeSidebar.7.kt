package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

private val SidebarItemIconSize = 2.unit

private val SidebarItemGap = 1.unit

/**
 * Provides the [SidebarModeSpec] to all child composables.
 */
private val LocalSidebarModeSpec = compositionLocalOf {
    // Used only when no ancestor provides a spec, falling back to the default sidebar mode.
    SidebarModeSpec(SidebarMode.default)
}

/**
 * The text color of sidebar items; its alpha also scales the alpha of the company name text.
 */
internal val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }

/**
 * Shows the [companyName] beneath the main [content] when not `null`.
 */
@Composable
private fun withCompanyName(
    companyName: String?,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    onOverflow: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // Without a name the content is emitted unwrapped, so no extra Column or padding changes its
    // layout.
    if (companyName == null) {
        content()
        return
    }
    val modeSpec = LocalSidebarModeSpec.current
    val baseColor = CrystalPalette.General.tertiaryText.current
    val tintAlpha = LocalSidebarItemTextColor.current.alpha
    // Alphas multiply, so a tertiary alpha of 0.6 under an item text alpha of 0.5 gives 0.3. With
    // no provider the default Color.Unspecified has alpha 0, which hides the name.
    val textColor = baseColor.copy(alpha = baseColor.alpha * tintAlpha)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content comes first so the company name sits beneath it within the Column.
        content()
        // The company name is only visible in the full sidebar mode.
        VerticalExpandShrink(modeSpec.mode == SidebarMode.Full, modeSpec.animated, Modifier.fillMaxWidth()) {
            TextWithOverflow(
                text = companyName,
                modifier = textModifier.padding(top = 0.25.unit),
                color = textColor,
                onOverflow = onOverflow
            )
        }
    }
}

/**
 * Displays the company logo from a **data URI**, or an avatar for [name] when there is no logo.
 */
@Composable
private fun CompanyIcon(logoUrl: DataUri?, size: Dp, name: String, seed: String = name) {
    if (logoUrl == null) {
        Avatar(
            letter = name,
            color = seed,
            size = size,
        )
    } else {
        ImageFromDataUrl(logoUrl, modifier = Modifier.size(size))
    }
}

/**
 * Shared layout for anchor content: an icon followed by a text slot, separated by [SidebarItemGap].
 */
@Composable
private fun AnchorContentLayout(
    modifier: Modifier = Modifier,
    icon: @Composable (iconSize: Dp) -> Unit,
    text: @Composable () -> Unit,
) {
    HorizontalZebra(modifier = modifier, gap = SidebarItemGap) {
        // The icon slot receives the shared icon size, so every anchor's icon is sized the same.
        icon(SidebarItemIconSize)
        text()
    }
}
