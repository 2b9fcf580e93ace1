/*
 * Draws the package's themed buttons: a public Button picks a primary, text or outlined style,
 * SplitButton adds a downward chevron, and a private layout composable renders every variant.
 * Button creates one MutableInteractionSource, reads hover, press and focus from it to choose and
 * animate a background color, builds ButtonColors for the chosen style, and passes those colors
 * with that same source into the layout. The layout resolves the colors for the enabled state,
 * animates a small press shift, and stacks sizing, pointer, semantics, surface and click modifiers
 * around a centered Row. The caller's content is wrapped so that contentStyle overrides the
 * layout's button typography.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Public default corner shape, shared by both Button overloads and ButtonLayout, so callers can
 * match other surfaces to it.
 */
val DefaultButtonShape = RoundedCornerShape(0.5.unit)

/**
 * Padding and minimum height pairs; large selects the second of each pair both in Button's padding
 * default and in ButtonLayout's minHeight default.
 */
private val DefaultPaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 0.5.unit)
private val LargePaddingValues = PaddingValues(horizontal = 3.unit, vertical = 1.unit)
private val DefaultMinHeight = 3.unit
private val LargeMinHeight = 4.unit

/**
 * The primary colors are read through .current where used, so the value that applies is looked up
 * during composition rather than fixed here.
 */
private val PrimaryBackgroundColor = CrystalPalette.Blues.primaryAccent
private val PrimaryHoveredBackgroundColor = CrystalPalette.Blues.primaryAccentHover
private val PrimaryContentColor = CrystalPalette.Grays.white93

/**
 * Transparent rest background: the secondary (outlined) and text styles show a fill only while
 * hovered, pressed or focused.
 */
private val SecondaryBackgroundColor = Color.Transparent
private val SecondaryHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val SecondaryContentColor = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
private val SecondaryBorderColor = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)

private val TextBackgroundColor = Color.Transparent
private val TextHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val TextContentColor = CrystalPalette.Blues.secondaryAccent
private val DangerContentColor = CrystalPalette.Statuses.red

/**
 * Convenience overload that forwards every argument to the content-lambda Button and shows
 * textContent as a single Text.
 */
@Composable
fun Button(
    textContent: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    text: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultButtonShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        primary = primary,
        text = text,
        danger = danger,
        large = large,
        padding = padding,
        shape = shape,
        contentStyle = contentStyle,
        colors = colors
    ) {
        // Takes its style from LocalTextStyle, which the other overload sets to contentStyle, so
        // contentStyle controls this label.
        Text(text = textContent)
    }
}

/**
 * Chooses one of three styles with precedence primary, then text, then outlined; danger only
 * affects the text and outlined branches, and the primary branch ignores both text and danger.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    text: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultButtonShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    content: @Composable () -> Unit
) {
    // Remembered once per call site and passed into ButtonLayout, whose clickable emits into it;
    // the three collected states below only change because both sides share this instance.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // A non-null colors argument replaces the computed ButtonColors entirely in every branch, so
    // the animated background below is then not used.
    if (primary) {
        val targetBackgroundColor = when {
            // Disabled wins over hover, press and focus; for example a fully opaque accent (alpha
            // 1.0) becomes alpha 0.5.
            !enabled -> PrimaryBackgroundColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            isHovered || isPressed || isFocused -> PrimaryHoveredBackgroundColor.current
            else -> PrimaryBackgroundColor.current
        }
        // Animates over 100 ms while enabled; when disabled, snap() applies the halved color at
        // once instead of fading.
        val backgroundColor by animateColorAsState(
            targetValue = targetBackgroundColor,
            animationSpec = if (enabled) tween(100) else snap()
        )

        // The disabled background is the same animated value, already halved above, so the primary
        // style fades when disabled without a second color.
        val finalColors = colors ?: ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = PrimaryContentColor,
            disabledBackgroundColor = backgroundColor,
            disabledContentColor = PrimaryContentColor.copy(alpha = PrimaryContentColor.alpha * 0.5f),
        )

        ButtonLayout(
            modifier = modifier,
            onClick = onClick,
            large = large,
            enabled = enabled,
            padding = padding,
            shape = shape,
            colors = finalColors,
            interactionSource = interactionSource
        ) {
            // Wraps content inside ButtonLayout's ProvideTextStyle, so contentStyle overrides
            // MaterialTheme.typography.button for the content.
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    } else if (text) {
        // Unlike the primary branch, enabled does not change this target; disabling only changes
        // the content color, halved in alpha below.
        val targetBackgroundColor = when {
            !isHovered && !isPressed && !isFocused -> TextBackgroundColor
            else -> TextHoveredBackgroundColor.current
        }
        val backgroundColor by animateColorAsState(
            targetValue = targetBackgroundColor,
            animationSpec = if (enabled) tween(100) else snap()
        )

        // Danger swaps the content color to the red status color and keeps the hover background
        // unchanged.
        val finalColors = colors ?: if (danger) {
            ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                contentColor = DangerContentColor.current,
                disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
            )
        } else {
            ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                contentColor = TextContentColor.current,
                disabledContentColor = TextContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
            )
        }

        ButtonLayout(
            modifier = modifier,
            onClick = onClick,
            large = large,
            enabled = enabled,
            padding = padding,
            shape = shape,
            colors = finalColors,
            interactionSource = interactionSource
        ) {
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    } else {
        // Outlined style: transparent at rest with a tinted background on hover, press or focus,
        // like the text style, but with a border.
        val targetBackgroundColor = when {
            !isHovered && !isPressed && !isFocused -> SecondaryBackgroundColor
            else -> SecondaryHoveredBackgroundColor.current
        }
        val backgroundColor by animateColorAsState(
            targetValue = targetBackgroundColor,
            animationSpec = if (enabled) tween(100) else snap()
        )

        // Disabled halves the border's alpha, in line with the halved disabled content colors.
        val borderColorAlpha = if (enabled) 1f else 0.5f
        val border = BorderStroke(
            width = 1.dp,
            color = SecondaryBorderColor.current.let { it.copy(alpha = it.alpha * borderColorAlpha) }
        )

        val finalColors = colors ?: if (danger) {
            ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = DangerContentColor.current,
                disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
            )
        } else {
            ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = SecondaryContentColor.current,
                disabledContentColor = SecondaryContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
            )
        }

        // Only this branch passes a border, so primary and text buttons get none and are drawn
        // with just their background.
        ButtonLayout(
            modifier = modifier,
            onClick = onClick,
            large = large,
            border = border,
            enabled = enabled,
            padding = padding,
            shape = shape,
            colors = finalColors,
            interactionSource = interactionSource
        ) {
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    }
}

/**
 * Outlined button with a downward chevron after the content, using the default padding except a
 * smaller end inset.
 */
@Composable
fun SplitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Needed because calculateStartPadding depends on layout direction, while top and bottom
    // padding do not.
    val layoutDirection = LocalLayoutDirection.current

    // primary = false and no text flag, so this always takes the outlined branch of Button.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        primary = false,
        padding = PaddingValues(
            start = DefaultPaddingValues.calculateStartPadding(layoutDirection),
            top = DefaultPaddingValues.calculateTopPadding(),
            end = 1.unit,
            bottom = DefaultPaddingValues.calculateBottomPadding()
        )
    ) {
        // This Row sits inside ButtonLayout's Row, so the content and chevron count as one item
        // there and are spaced by 0.5.unit between themselves.
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
            verticalAlignment = Alignment.CenterVertically
        ) {
            content()
            // A positive rotation turns clockwise, so the right-pointing chevron rotated by 90
            // degrees points down.
            Icon(
                GenericImageKeys.ChevronRight,
                null,
                2.unit,
                modifier = Modifier.rotate(90f)
            )
        }
    }
}

/**
 * Adds an optional border, then a background in the shape, then clips to the shape, so later
 * modifiers and the Row content are clipped to the rounded corners.
 */
private fun Modifier.surface(
    shape: Shape,
    backgroundColor: Color,
    border: BorderStroke?
): Modifier {
    return this.then(
        if (border != null) {
            Modifier.border(border, shape)
        } else {
            Modifier
        }
    )
        .background(color = backgroundColor, shape = shape)
        .clip(shape)
}

/**
 * Shared renderer for every Button style; the defaults here apply only when a caller omits them,
 * since Button always passes padding, shape, colors and the interaction source.
 */
@Composable
private fun ButtonLayout(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    large: Boolean = false,
    border: BorderStroke? = null,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    minHeight: Dp = if (large) LargeMinHeight else DefaultMinHeight,
    shape: CornerBasedShape = DefaultButtonShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit
) {
    // backgroundColor(enabled) and contentColor(enabled) pick the enabled or disabled entry of the
    // ButtonColors built by Button.
    val backgroundColor by colors.backgroundColor(enabled)
    val contentColor by colors.contentColor(enabled)

    // The same source Button reads, so the press shift and the color change start on the same
    // press.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Vertical shift of the button while it is pressed
    // The press shift moves the button down by 0 to 1 dp over 100 ms. When disabled, the shift
    // snaps instead.
    val targetYOffset by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = if (enabled) tween(100) else snap()
    )

    // Supplies the resolved content color to the content composed inside.
    WithContentColor(contentColor = contentColor) {
        // The offset comes before the caller's modifier, so the whole button, border included,
        // shifts while its layout slot keeps the same position and size.
        Box(
            modifier = Modifier
                .offset(y = targetYOffset.dp)
                .then(modifier)
                .requiredHeightIn(
                    min = minHeight
                )
                .pointerHoverIcon(
                    if (enabled) PointerIcon.Hand else PointerIcon.Default
                )
                .minimumInteractiveComponentSize()
                .semantics { role = Role.Button }
                .surface(shape, backgroundColor, border)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true
        ) {
            // Sets the base text style; Button's CompositionLocalProvider inside content replaces
            // it with contentStyle.
            ProvideTextStyle(value = MaterialTheme.typography.button) {
                Row(
                    Modifier
                        .defaultMinSize(minHeight = minHeight)
                        .padding(padding),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    content = content
                )
            }
        }
    }
}
