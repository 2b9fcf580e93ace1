package org.jetbrains.crystal.theme

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.geometry.unit

/** The kit's text font: the platform's default sans-serif family. */
val defaultFontFamily: FontFamily = FontFamily.Default

/** The kit's fixed-width font: the platform's monospace family. */
val monospaceFontFamily: FontFamily = FontFamily.Monospace

/**
 * The kit's text sizes. body1 is ordinary text, body2 a step smaller; [body3] is the smallest
 * (hints, captions).
 */
val defaultTypography: Typography = Typography(
    defaultFontFamily = defaultFontFamily,
    h1 = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
    h2 = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    h3 = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    h4 = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    h5 = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    h6 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    subtitle1 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
    subtitle2 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium),
    body1 = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    body2 = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    button = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
    caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    overline = TextStyle(fontSize = 10.sp, lineHeight = 14.sp),
)

/** The smallest text style: body2 at 12 sp. */
val Typography.body3: TextStyle
    get() = body2.copy(fontSize = 12.sp, lineHeight = 16.sp)

/** The title of a dialog. */
val Typography.dialogTitle: TextStyle
    get() = h4

/** The text of a dialog. */
val Typography.dialogText: TextStyle
    get() = body1

/** Material colors of the light theme, taken from [CrystalPalette]. */
val lightTheme: Colors = lightColors(
    primary = CrystalPalette.Blues.primaryAccent.light,
    primaryVariant = CrystalPalette.Blues.primaryAccent.light,
    secondary = CrystalPalette.Blues.secondaryAccent.light,
    secondaryVariant = CrystalPalette.Blues.secondaryAccent.light,
    background = CrystalPalette.General.windowBackground.light,
    surface = CrystalPalette.General.islandBackground.light,
    error = CrystalPalette.Statuses.red.light,
    onBackground = CrystalPalette.General.primaryText.light,
    onSurface = CrystalPalette.General.primaryText.light,
)

/** Material colors of the dark theme, taken from [CrystalPalette]. */
val darkTheme: Colors = darkColors(
    primary = CrystalPalette.Blues.primaryAccent.dark,
    primaryVariant = CrystalPalette.Blues.primaryAccent.dark,
    secondary = CrystalPalette.Blues.secondaryAccent.dark,
    secondaryVariant = CrystalPalette.Blues.secondaryAccent.dark,
    background = CrystalPalette.General.windowBackground.dark,
    surface = CrystalPalette.General.islandBackground.dark,
    error = CrystalPalette.Statuses.red.dark,
    onBackground = CrystalPalette.General.primaryText.dark,
    onSurface = CrystalPalette.General.primaryText.dark,
)

/**
 * The kit's theme: the light or dark Material colors and [defaultTypography]. ThemeColor reads
 * MaterialTheme.colors.isLight, so every palette color follows [isDark] inside.
 */
@Composable
fun CrystalTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (isDark) darkTheme else lightTheme,
        typography = defaultTypography,
        content = content
    )
}

/** How tooltips look and when they show. */
data class TooltipStyle(
    val backgroundColor: ThemeColor = CrystalPalette.General.popupBackground,
    val contentColor: ThemeColor = CrystalPalette.General.primaryText,
    val borderColor: ThemeColor? = CrystalPalette.General.popupBorder,
    val cornerRadius: Dp = 0.5.unit,
    val minHeight: Dp = 3.unit,
    val maxWidth: Dp = 330.dp,
    val paddingValues: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit),
    val delayMillis: Int = 500,
    val placement: TooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(0.unit, 2.unit)),
)

val LocalTooltipStyle: ProvidableCompositionLocal<TooltipStyle> = staticCompositionLocalOf { TooltipStyle() }

/** Colors and decoration of links; [pressedColor] defaults to [hoveredColor]. */
data class LinkStyle(
    val color: ThemeColor = CrystalPalette.Blues.secondaryAccent,
    val hoveredColor: ThemeColor = CrystalPalette.Blues.secondaryAccentHover,
    val textDecoration: TextDecoration? = null,
    val pressedColor: ThemeColor = hoveredColor,
)

val LocalLinkStyle: ProvidableCompositionLocal<LinkStyle> = staticCompositionLocalOf { LinkStyle() }

/** The menu style of the kit: popup colors, the dropdown hover indication, unsafe items in red. */
val DefaultMenuStyle: MenuStyle = MenuStyle(
    backgroundColor = CrystalPalette.General.popupBackground,
    contentColor = CrystalPalette.General.primaryText,
    indication = ItemIndication(backgroundColor = CrystalPalette.General.dropdownHover),
    cornerRadius = 0.5.unit,
    paddingValues = PaddingValues(0.5.unit),
    itemPaddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit),
    delimiterColor = CrystalPalette.General.popupDelimiter,
    delimiterPaddingValues = PaddingValues(vertical = 0.5.unit),
    unsafeColor = CrystalPalette.Statuses.red,
    unsafeIndication = ItemIndication(backgroundColor = CrystalPalette.Statuses.redSubtleBackground),
)

val LocalMenuStyle: ProvidableCompositionLocal<MenuStyle> = staticCompositionLocalOf { DefaultMenuStyle }
