/*
 * Composables that draw an image as an icon at a fixed size, tinted, and optionally centered in a
 * larger box. The image-key overload turns the key into a UiImage and passes it on. The UiImage
 * path resolves the image and tints it only when the resolved image allows tinting. The
 * ImageVector overload always tints. HoverableIcon adds a hover-driven, animated tint on top of
 * Icon, and Svg draws a key's image sized only by its modifier, in the current content color.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Sizes in the kit's geometry unit; the container sizes exceed the icon sizes, so a default icon
 * sits centered in a default container with room to spare.
 */
val DefaultIconContainerSize = 3.unit
val LargeIconContainerSize = 4.unit
val DefaultIconSize = 2.unit
val SmallIconSize = 1.5.unit

@Composable
fun Icon(
    key: ImageKey,
    contentDescription: String? = null,
    size: Dp = DefaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier,
    color: Color = tint,
) {
    // color goes into the tint slot, and the callee's own color then defaults to it, so either
    // name given here reaches the drawn tint.
    Icon(key.uiImage, contentDescription, size, modifier, color, containerSize, containerModifier)
}

@Composable
fun Icon(
    image: UiImage,
    contentDescription: String? = null,
    size: Dp = DefaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier,
    color: Color = tint,
) {
    // Many screens name the tint `color`; either name sets it.
    val tint = color
    // A centered container is only needed when it adds a modifier or a size different from the icon's own
    if (containerModifier != Modifier || containerSize != Dp.Unspecified && containerSize != size)
        // && binds tighter than ||. For example, size 2.unit with containerSize 3.unit gives a
        // 3.unit box with the icon centered. containerSize equal to size with no containerModifier
        // skips the box.
        Box(Modifier.size(containerSize).then(containerModifier), contentAlignment = Alignment.Center) {
            IconContent(image, contentDescription, size, modifier, tint)
        } else IconContent(image, contentDescription, size, modifier, tint)
}

/**
 * The same icon for a vector image, such as one of the kit's `Icon.X` icons.
 */
@Composable
fun Icon(
    icon: ImageVector,
    contentDescription: String? = null,
    size: Dp = DefaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier,
    color: Color = tint,
) {
    // color wins over tint here too, keeping this overload in step with the UiImage one.
    val tint = color
    // Both branches below call this one lambda, so the icon is drawn identically with or without
    // the box.
    val content = @Composable {
        androidx.compose.material.Icon(icon, contentDescription, Modifier.size(size).then(modifier), tint)
    }
    if (containerModifier != Modifier || containerSize != Dp.Unspecified && containerSize != size)
        Box(Modifier.size(containerSize).then(containerModifier), contentAlignment = Alignment.Center) {
            content()
        } else content()
}

@Composable
private fun IconContent(image: UiImage, contentDescription: String?, size: Dp, modifier: Modifier, tint: Color) {
    // Resolving yields both the painter and allowTint. When tinting is not allowed,
    // Color.Unspecified makes the material Icon apply no tint, so the image keeps its own colors.
    val imageResolved = image.resolveImage()
    androidx.compose.material.Icon(
        imageResolved.painter(),
        contentDescription,
        Modifier.size(size).then(modifier),
        if (imageResolved.allowTint) tint else Color.Unspecified,
    )
}

@Composable
fun HoverableIcon(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    size: Dp = Dp.Unspecified,
    imageSize: Dp = DefaultIconSize,
    contentDescription: String? = null,
    tint: ThemeColor = CrystalPalette.General.secondaryIcon,
    hoverTint: ThemeColor = CrystalPalette.General.primaryIcon,
) {
    // remember keeps the hover flag across recompositions. The hoverable callbacks on the
    // container set it on enter and clear it on exit.
    var isHovered by remember { mutableStateOf(false) }
    // Switching the target color animates over fastTween instead of jumping, and the animated
    // value is passed to Icon as its tint.
    val color by animateColorAsState(if (isHovered) hoverTint.current else tint.current, fastTween())
    Icon(
        key = key,
        contentDescription = contentDescription,
        size = imageSize,
        modifier = imageModifier,
        tint = color,
        containerSize = size,
        containerModifier = Modifier.hoverable({ isHovered = true }, { isHovered = false }).then(modifier),
    )
}

/**
 * The (SVG) image [key] names, drawn at the size [modifier] gives it and, where the image allows tinting, in the
 * content color.
 */
@Composable
fun Svg(key: ImageKey, modifier: Modifier = Modifier) {
    // Has no size default and no content description, so the caller's modifier must size it.
    val image = key.uiImage.resolveImage()
    androidx.compose.material.Icon(image.painter(), null, modifier, if (image.allowTint) LocalContentColor.current else Color.Unspecified)
}
