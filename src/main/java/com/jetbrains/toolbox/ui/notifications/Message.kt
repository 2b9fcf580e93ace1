/*
 * Draws a notification message: an optional leading icon beside caller content, inside a padded,
 * full-width box with an optional border and a filled or blurred background. The ImageKey overload
 * turns its key into a MessageIcon slot and hands off to the slot-based overload. That overload
 * picks the background modifier by MessageBackground kind, adds a border only when a colour is
 * specified, and lays out the icon and content in a HorizontalZebra. The blur background copies
 * the pixels already under the message into a Skia layer, then restores that layer through a blur
 * filter before painting the tint and the content. Shared constants supply default accents,
 * paddings and spacings.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toSkiaRect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.skia.Canvas.SaveLayerFlags
import org.jetbrains.skia.Canvas.SaveLayerFlagsSet
import org.jetbrains.skia.Canvas.SaveLayerRec
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter

/**
 * Only statusColor reaches the border. borderColor matters here only as statusColor's default, so
 * passing just borderColor still outlines the message. A null icon gives a null slot, so no icon
 * is composed.
 */
@Composable
fun Message(icon : ImageKey?, iconColor: Color, modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, borderColor: Color = Color.Unspecified, statusColor: Color = borderColor, content: @Composable (RowScope.() -> Unit)) {
    // statusColor, when given, outlines the message in the colour of the status it reports.
    Message(modifier = modifier,
        icon = icon?.let { { MessageIcon(it, iconColor) } },
        borderColor = statusColor,
        paddingValues = paddingValues,
        backgroundKind = MessageBackground.DefaultFill,
        content = content)
}

@Composable
@NonRestartableComposable
fun MessageIcon(key: ImageKey, tint: Color, modifier: Modifier = Modifier, imageSize: Dp = 2.unit) {
    Icon(key, tint = tint, modifier = modifier, size = imageSize)
}

@Composable
fun Message(icon: (@Composable RowScope.() -> Unit)?,
            modifier: Modifier = Modifier,
            paddingValues: PaddingValues = DefaultMessagePaddings,
            borderColor: Color = Color.Unspecified,
            backgroundKind: MessageBackground = MessageBackground.DefaultFill,
            shape: Shape = islandShape,
            content: @Composable RowScope.() -> Unit) {
    // Fill and DefaultFill both paint the colour from colorProvider within shape, while Blur draws
    // through a Skia layer instead.
    val background = when (backgroundKind) {
        is MessageBackground.Fill -> { Modifier.background(backgroundKind.colorProvider(), shape,) }
        MessageBackground.DefaultFill -> { Modifier.background(backgroundKind.colorProvider(), shape,) }
        is MessageBackground.Blur -> {
            // Used as the blur sigma on both axes. CLAMP extends the edge pixels so the blur does
            // not fade toward transparent at the layer bounds.
            val blurRadiusPx = 24f
            val blurFilter = ImageFilter.makeBlur(blurRadiusPx, blurRadiusPx, FilterTileMode.CLAMP)
            val color = backgroundKind.mixedColor()
            val drawContentCallback = remember<ContentDrawScope.() -> Unit>(blurFilter, color) {
                {
                    // Blurs what is already drawn behind the message, then tints it with the mixed color
                    val nativeCanvas = this.drawContext.canvas.nativeCanvas
                    val saveBounds = this.size.toRect().toSkiaRect()
                    val filterPaint = Paint().skiaPaint
                    filterPaint.imageFilter = blurFilter
                    // InitWithPrevious seeds the layer with what was already drawn inside
                    // saveBounds. Nothing is drawn into the layer, so the following restore
                    // composites that copy back through the blur filter on filterPaint.
                    nativeCanvas.saveLayer(
                        SaveLayerRec(
                            bounds = saveBounds,
                            paint = filterPaint,
                            saveLayerFlags = SaveLayerFlags(SaveLayerFlagsSet.InitWithPrevious)
                        ))

                    this.drawContext.canvas.nativeCanvas.restore()
                    // The tint must come after restore so it lands on the blurred backdrop rather
                    // than being blurred itself. Content is drawn last so it stays sharp.
                    this.drawRect(color = color, size = this.size)
                    this.drawContent()
                }
            }

            // Clipping first keeps both the blurred layer and the tint inside shape.
            Modifier.clip(shape).drawWithContent(drawContentCallback)
        }
    }
    // Light themes get a thicker outline. An Unspecified borderColor skips the border and leaves
    // the caller's modifier unchanged.
    val borderWidth = if (MaterialTheme.colors.isLight) 1.5.dp else 1.dp
    val borderModifier = if (borderColor == Color.Unspecified) {
        modifier
    } else {
        modifier.border(borderWidth,
            borderColor,
            shape)
    }
    // Padding comes after the border and background, so both cover the padded area while the row
    // is inset by paddingValues.
    Box(
        modifier = borderModifier
            .then(background)
            .padding(paddingValues = paddingValues)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(spacing = MessageTextVerticalInterval) {
            // Without an icon, only content is composed in the row.
            if (icon != null) {
                alignedByBaseline {
                    icon()
                }
            }
            content()
        }
    }
}

/**
 * Accent colours for info, error and warning messages, taken from CrystalPalette as ThemeColor
 * values.
 */
val DefaultInfoMessageAccent: ThemeColor = CrystalPalette.Blues.primaryAccent
val DefaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red
val DefaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow
val DefaultMessagePaddings = PaddingValues(
    horizontal = 1.5.unit,
    vertical = 1.75.unit,
)
/**
 * Passed as the HorizontalZebra spacing between the icon and the content.
 */
val MessageTextVerticalInterval = 1.unit
val ActionsHorizontalInterval = 1.75.unit
val ActionsVerticalInterval = (0.75.unit)
