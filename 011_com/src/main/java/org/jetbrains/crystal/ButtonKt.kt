/*
 * Draws the library's buttons in three variants (primary, text and outlined secondary), plus a
 * split button with a trailing expand arrow. The public Button overloads pick the variant, compute
 * an animated background and a ButtonColors set, and hand them to the private ButtonLayout.
 * ButtonLayout owns sizing, padding, the press offset, the hover cursor, semantics and the click
 * handler. One MutableInteractionSource is created in the content overload and passed down, so the
 * hover, press and focus states read there come from the same clickable that ButtonLayout
 * installs. The sizes, shape and palette colors at the end feed every variant.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Lays out one button: the outer Box carries the surface and click handling, and the inner Row
 * holds the caller's content. Colors are read from ButtonColors for the current enabled state, so
 * the caller decides what disabled looks like. Padding and minimum height default from large, so
 * large = true gives LargePaddingValues and LargeMinHeight.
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
    shape: CornerBasedShape = DefaultShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit,
) {
    val backgroundColor by colors.backgroundColor(enabled)
    val contentColor by colors.contentColor(enabled)
    // Reads the same interaction source that the clickable below reports into, which is what lets
    // the press offset animate.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Vertical offset in dp, moving the button down while it is pressed
    // Pressing moves the button down by 1 dp over 100 ms when enabled. Disabled buttons snap,
    // with no tween.
    val targetYOffset = animateFloatAsState(
        targetValue = if (isPressed) 1.0f else 0.0f,
        animationSpec = if (enabled) tween(100) else snap(),
    )
    WithContentColor(contentColor) {
        // Offset comes before the surface, so the background, border and click area all move
        // together. minimumInteractiveComponentSize sits before surface, so any space it adds lies
        // outside the drawn shape. The clickable has no indication, so pressing shows no ripple
        // and feedback comes only from the offset and the callers' background animation.
        // propagateMinConstraints passes the Box's minimum size on to the Row.
        Box(
            modifier = modifier
                .requiredHeightIn(min = minHeight)
                .offset(y = targetYOffset.value.dp)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                .minimumInteractiveComponentSize()
                .semantics { role = Role.Button }
                .surface(
                    shape = shape,
                    backgroundColor = backgroundColor,
                    border = border,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true
        ) {
            // Sets the button typography as a base style; the Button overloads set LocalTextStyle
            // again inside content to their contentStyle.
            ProvideTextStyle(MaterialTheme.typography.button) {
                // defaultMinSize repeats minHeight on the Row so the padded content area is at
                // least as tall as the Box.
                Row(
                    modifier = Modifier
                        .defaultMinSize(minHeight = minHeight)
                        .padding(padding),
                    content = content,
                )
            }
        }
    }
}

/**
 * Shows a plain string as the button content and forwards every other argument unchanged to the
 * content overload.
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
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    onClick: () -> Unit,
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
        colors = colors,
    ) {
        Text(text = textContent)
    }
}

/**
 * Chooses the look in a fixed priority: primary wins over text, and text wins over the outlined
 * default, so danger only matters when primary is false. A non-null colors replaces the computed
 * set, and the animated background then goes unused. Each branch animates its background over 100
 * ms while enabled, snaps when disabled, and halves alpha for disabled content. Each branch also
 * sets LocalTextStyle to contentStyle, which replaces rather than merges with the style
 * ButtonLayout provides.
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
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    content: @Composable () -> Unit
) {
    // Remembered here and passed to ButtonLayout so the hover, press and focus flags below observe
    // the real clickable.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    if (primary) {
        val targetBackgroundColor = when {
            // A disabled primary button keeps its fill at half alpha, so an accent alpha of 1.0
            // becomes 0.5. Hover, press and focus do not matter then, because this arm is checked
            // first.
            !enabled -> PrimaryBackgroundColor.current
                .run { copy(alpha = alpha * 0.5f) }
            (isHovered || isPressed || isFocused) -> PrimaryHoveredBackgroundColor.current
            else -> PrimaryBackgroundColor.current
        }
        val backgroundColor by animateColorAsState(
            targetValue = targetBackgroundColor,
            animationSpec = if (enabled) tween(100) else snap()
        )
        // disabledBackgroundColor is the same animated value, so the half-alpha fill chosen above
        // is what shows when the button is disabled.
        val colors = colors ?: ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = PrimaryContentColor,
            disabledBackgroundColor = backgroundColor,
            disabledContentColor = PrimaryContentColor.run { copy(alpha = alpha * 0.5f) },
        )
        ButtonLayout(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            large = large,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource,
        ) {
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    } else if (text) {
        // The text variant is transparent at rest and gains a fill only while hovered, pressed or
        // focused.
        val backgroundColor by animateColorAsState(
            targetValue = if (isHovered || isPressed || isFocused) {
                TextHoveredBackgroundColor.current
            } else {
                TextBackgroundColor
            },
            animationSpec = if (enabled) tween(100) else snap()
        )
        // textButtonColors gets backgroundColor by name and the next two arguments by position, as
        // the content color and the disabled content color.
        val colors = colors ?: if (danger) {
            ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                DangerContentColor.current,
                DangerContentColor.current.run { copy(alpha = alpha * 0.5f) }
            )
        } else {
            ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                TextContentColor.current,
                TextContentColor.current.run { copy(alpha = alpha * 0.5f) },
            )
        }
        ButtonLayout(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            large = large,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource,
        ) {
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    } else {
        // The outlined variant also rests on a transparent fill; its outline comes from the border
        // built below.
        val backgroundColor by animateColorAsState(
            targetValue = if (isHovered || isPressed || isFocused) {
                SecondaryHoveredBackgroundColor.current
            } else {
                SecondaryBackgroundColor
            },
            animationSpec = if (enabled) tween(100) else snap()
        )
        // Border alpha factor: a disabled button's outline keeps half of the palette color's
        // alpha.
        val borderColorAlpha = if (enabled) 1.0f else 0.5f
        val border = BorderStroke(
            width = 1.dp,
            color = SecondaryBorderColor.current
                .run { copy(alpha = alpha * borderColorAlpha) },
        )
        // Only the content color depends on danger; background and border are the same either way.
        val colors = colors ?: if (danger) {
            ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = DangerContentColor.current,
                disabledContentColor = DangerContentColor.current
                    .run { copy(alpha = alpha * 0.5f) }
            )
        } else {
            ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = SecondaryContentColor.current,
                disabledContentColor = SecondaryContentColor.current
                    .run { copy(alpha = alpha * 0.5f) }
            )
        }
        // Only this branch passes a border, so the surface draws an outline just for the outlined
        // variant.
        ButtonLayout(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            large = large,
            border = border,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource,
        ) {
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    }
}

/**
 * Builds an outlined button whose content is followed by an expand icon turned 90 degrees, all
 * under one onClick, with no click handler given to the arrow itself. It keeps the default start,
 * top and bottom padding but uses 1 unit at the end instead of 1.5, tightening the space after the
 * icon.
 */
@Composable
fun SplitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Needed because calculateStartPadding resolves the start side against the layout direction.
    val layoutDirection = LocalLayoutDirection.current
    Button(
        onClick = onClick,
        modifier = modifier,
        padding = PaddingValues(
            start = DefaultPaddingValues.calculateStartPadding(layoutDirection),
            top = DefaultPaddingValues.calculateTopPadding(),
            end = 1.unit,
            bottom = DefaultPaddingValues.calculateBottomPadding(),
        ),
        enabled = enabled,
    ) {
        // Content and icon are centered vertically with 0.5 unit between them.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        ) {
            content()
            Icon(
                imageVector = Icon.expand,
                modifier = Modifier.rotate(90.0f),
                size = 2.unit,
            )
        }
    }
}

/**
 * The border, if any, is added before the background, and the border modifier draws over its
 * content, so the outline sits on top of the fill. Clip comes last, so the clickable and the
 * children are cut to the same shape.
 */
private fun Modifier.surface(
    shape: Shape,
    backgroundColor: Color,
    border: BorderStroke?
) = this.then(
    if (border != null) Modifier.border(border, shape) else Modifier
).background(color = backgroundColor, shape = shape).clip(shape)

/**
 * Default padding is 1.5 units on each side and 0.5 units top and bottom; the large values below
 * double both.
 */
private val DefaultPaddingValues = PaddingValues(
    horizontal = 1.5.unit,
    vertical = 0.5.unit,
)

private val LargePaddingValues = PaddingValues(
    horizontal = 3.unit,
    vertical = 1.unit,
)

/**
 * Minimum heights are 3 units normally and 4 units when large.
 */
private val DefaultMinHeight = 3.unit

private val LargeMinHeight = 4.unit

/**
 * Rounded corners shared by every variant unless the caller passes another shape.
 */
private val DefaultShape = RoundedCornerShape(0.5.unit)

private val PrimaryBackgroundColor = CrystalPalette.Blues.primaryAccent

private val PrimaryHoveredBackgroundColor = CrystalPalette.Blues.primaryAccentHover

private val SecondaryBackgroundColor = Color.Transparent

/**
 * ThemeColor values hold two palette colors and are resolved through .current where used, while
 * plain colors such as SecondaryBackgroundColor are used as they are.
 */
private val SecondaryHoveredBackgroundColor =
    ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)

private val SecondaryBorderColor =
    ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)

/**
 * Read through .current in the text and outlined branches only; primary buttons ignore danger.
 */
private val DangerContentColor = CrystalPalette.Statuses.red

private val PrimaryContentColor = CrystalPalette.Grays.white93

private val SecondaryContentColor =
    ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)

private val TextContentColor = CrystalPalette.Blues.secondaryAccent

private val TextBackgroundColor = Color.Transparent

private val TextHoveredBackgroundColor =
    ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
