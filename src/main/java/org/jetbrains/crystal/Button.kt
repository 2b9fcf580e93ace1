/*
 * Defines the app's button family in Compose: size and colour constants, a content-taking Button
 * that picks a filled primary, borderless text or outlined secondary style from its flags, and
 * ButtonLayout, which draws whichever style was picked. The String overloads, SplitButton and
 * ButtonWithContent all forward to that content-taking Button. It collects hover, press and focus
 * from one MutableInteractionSource, animates a background colour from them, and builds
 * ButtonColors unless the caller passed some. It then hands the same interaction source to
 * ButtonLayout, so the press offset there follows the same pointer events as the colour change.
 */
package org.jetbrains.crystal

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
 * A corner radius of half a grid unit, shared by every style unless a caller passes another shape.
 */
val DefaultButtonShape = RoundedCornerShape(0.5.unit)

/**
 * 1.5 units left and right and 0.5 units top and bottom; SplitButton derives its own padding from
 * these values.
 */
val DefaultButtonPaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 0.5.unit)

/**
 * Large buttons double the default padding on both axes (1.5 to 3 units across, 0.5 to 1 unit
 * down).
 */
private val LargePaddingValues = PaddingValues(horizontal = 3.unit, vertical = 1.unit)
private val DefaultMinHeight = 3.unit
val defaultButtonMinHeight: Dp get() = DefaultMinHeight

/** The size of an icon drawn inside a button. */
val DefaultButtonIconSize: Dp = 2.unit
/**
 * Used by ButtonLayout as its minimum height when large is set, one unit taller than the default 3
 * units.
 */
private val LargeMinHeight =  4.unit
val largeButtonMinHeight: Dp get() = LargeMinHeight

/**
 * These primary colours, like the other palette values below, are resolved through .current inside
 * Button rather than here.
 */
private val PrimaryBackgroundColor = CrystalPalette.Blues.primaryAccent
private val PrimaryHoveredBackgroundColor = CrystalPalette.Blues.primaryAccentHover
private val PrimaryContentColor = CrystalPalette.Grays.white93
private val SecondaryBackgroundColor = Color.Transparent
/**
 * The secondary and text styles stay transparent until hovered, pressed or focused, when they
 * switch to this two-colour ThemeColor.
 */
private val SecondaryHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val SecondaryContentColor = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)

/** The content colour of a primary button. */
val primaryContentColor: Color get() = PrimaryContentColor

/** The content colour of a secondary button. */
val secondaryContentColor: ThemeColor get() = SecondaryContentColor
private val SecondaryBorderColor = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)
private val TextBackgroundColor = Color.Transparent
private val TextHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val TextContentColor = CrystalPalette.General.primaryText
private val DangerContentColor = CrystalPalette.Statuses.redText

/**
 * Wraps textContent in a Text and passes every argument on, in order, to the content-taking
 * Button; contentStyle reaches the Text through LocalTextStyle.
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
    padding: PaddingValues = if (large) LargePaddingValues else DefaultButtonPaddingValues,
    shape: CornerBasedShape = DefaultButtonShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    onClick: () -> Unit,
) = Button(
    onClick,
    modifier,
    enabled,
    primary,
    text,
    danger,
    large,
    padding,
    shape,
    contentStyle,
    colors
) {
    Text(textContent)
}

/**
 * A button labelled [text], as most screens call it; the same button as the one above (its
 * `text` flag, the borderless style, is not set here).
 */
@Composable
fun Button(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    onClick: () -> Unit,
) = Button(textContent = text, modifier = modifier, enabled = enabled, primary = primary, danger = danger, large = large, onClick = onClick)

/**
 * Style precedence is primary, then text, then the outlined secondary style, so text and danger
 * have no effect once primary is set. A non-null colors replaces the computed ButtonColors,
 * including the animated background.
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
    padding: PaddingValues = if (large) LargePaddingValues else DefaultButtonPaddingValues,
    shape: CornerBasedShape = DefaultButtonShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    content: @Composable () -> Unit,
    ) {

    // One source is shared with ButtonLayout; remember keeps it, and so the collected states,
    // across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Any of hover, press or focus selects the hovered colour in each branch.
    if (primary) {
        val targetBackgroundColor: Color = when (enabled) {
            // When disabled, the accent keeps its hue and halves its alpha, for example 1.0 to
            // 0.5, and hover is ignored.
            false -> PrimaryBackgroundColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            true -> when (isHovered || isPressed || isFocused) {
                true -> PrimaryHoveredBackgroundColor.current
                false -> PrimaryBackgroundColor.current
            }
        }
        // Fades over 100 ms while enabled; snap makes the change to or from disabled appear at
        // once.
        val backgroundColor by androidx.compose.animation.animateColorAsState(
            targetBackgroundColor,
            if (enabled) tween(100) else snap()
        )

        // The disabled background is the already dimmed animated colour, so it is not dimmed a
        // second time here.
        val colors = colors ?: ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = PrimaryContentColor,
            disabledBackgroundColor = backgroundColor,
            disabledContentColor = PrimaryContentColor.let { it.copy(alpha = it.alpha * 0.5f) }
        )

        ButtonLayout(
            onClick,
            modifier,
            enabled,
            large,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource,
        ) {
            // Set inside ButtonLayout's own ProvideTextStyle, so contentStyle wins over the button
            // typography for the caller's content.
            CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                content()
            }
        }
    } else if (text) {
        // Unlike the primary branch, the disabled state does not change the target background
        // here; only the content colour is dimmed.
        val targetBackgroundColor: Color = when (isHovered || isPressed || isFocused) {
            true -> TextHoveredBackgroundColor.current
            false -> TextBackgroundColor
        }

        val backgroundColor by androidx.compose.animation.animateColorAsState(
            targetBackgroundColor,
            if (enabled) tween(100) else snap()
        )

        // danger only swaps the content colour to the red status text, and its disabled form is
        // half as opaque.
        val colors = colors ?: if (danger) {
            DangerContentColor.current.let { dangerContentColor ->
                ButtonDefaults.textButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = dangerContentColor,
                    disabledContentColor = dangerContentColor.copy(alpha = dangerContentColor.alpha * 0.5f),
                )
            }
        } else {
            TextContentColor.current.let { textContentColor ->
                ButtonDefaults.textButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = textContentColor,
                    disabledContentColor = textContentColor.copy(alpha = textContentColor.alpha * 0.5f),
                )
            }
        }

        ButtonLayout(
            onClick,
            modifier,
            enabled,
            large,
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
        // This outlined style is what Button draws when both primary and text are false.
        val targetBackgroundColor: Color = when (isHovered || isPressed || isFocused) {
            true -> SecondaryHoveredBackgroundColor.current
            false -> SecondaryBackgroundColor
        }

        val backgroundColor by androidx.compose.animation.animateColorAsState(
            targetBackgroundColor,
            if (enabled) tween(100) else snap()
        )

        // Dims the border together with the content, halving the palette alpha when disabled.
        val borderColorAlpha = if (enabled) 1f else 0.5f

        val stroke = SecondaryBorderColor.current.let { color ->
            BorderStroke(1.dp, color.copy(alpha = color.alpha * borderColorAlpha))
        }

        val colors = colors ?: if (danger) {
            DangerContentColor.current.let { dangerContentColor ->
                ButtonDefaults.outlinedButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = dangerContentColor,
                    disabledContentColor = dangerContentColor.copy(alpha = dangerContentColor.alpha * 0.5f),
                )
            }
        } else {
            SecondaryContentColor.current.let { textContentColor ->
                ButtonDefaults.outlinedButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = textContentColor,
                    disabledContentColor = textContentColor.copy(alpha = textContentColor.alpha * 0.5f),
                )
            }
        }

        // Only this branch passes a border stroke; the other two leave it null, so
        // Modifier.surface draws no border for them.
        ButtonLayout(
            onClick,
            modifier,
            enabled,
            large,
            stroke,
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
 * The positional false is primary, so this is an outlined secondary button whose label is followed
 * by a chevron.
 */
@Composable
fun SplitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) = Button(
    onClick,
    modifier,
    enabled,
    false,
    padding = DefaultButtonPaddingValues.let {
        val startSize = it.calculateStartPadding(LocalLayoutDirection.current)
        // Only the end padding shrinks, from 1.5 to 1 unit, offsetting the room the chevron takes;
        // start, top and bottom keep the default 1.5, 0.5 and 0.5 units.
        val end = 1.unit
        val top = it.calculateTopPadding()
        val bottom = it.calculateBottomPadding()
        PaddingValues(
            start = startSize,
            top = top,
            end = end,
            bottom = bottom
        )
    }
) {
    // Content and chevron sit half a unit apart and are centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        // The chevron key is rotated by 90 degrees and sized like other button icons.
        Icon(
            GenericImageKeys.ChevronRight,
            size = DefaultButtonIconSize,
            modifier = Modifier.rotate(90f)
        )
    }
}

/**
 * The border sits outside the clip, and the background takes the shape itself. The clip only
 * affects modifiers applied after it, here the clickable and the content row.
 */
private fun Modifier.surface(
    shape: Shape,
    color: Color,
    border: BorderStroke?
): Modifier = this
    .then(if (border != null) Modifier.border(border, shape) else Modifier)
    .background(color = color, shape = shape)
    .clip(shape)

/**
 * Draws a button from resolved colours: a shaped surface with an optional border, a 1 dp downward
 * shift while pressed, and a centred content row. The padding and minimum height follow the large
 * flag unless given.
 */
@Composable
fun ButtonLayout(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    large: Boolean = false,
    border: BorderStroke? = null,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultButtonPaddingValues,
    minHeight: Dp = if (large) LargeMinHeight else DefaultMinHeight,
    shape: CornerBasedShape = DefaultButtonShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit,
) {
    // ButtonColors returns State values for the current enabled flag; delegating with by
    // recomposes when they change.
    val backgroundColor by colors.backgroundColor(enabled)
    val contentColor by colors.contentColor(enabled)

    val isPressed by interactionSource.collectIsPressedAsState()
    // Moves from 0 to 1 while the shared source reports a press, which happens only through the
    // clickable below.
    val targetYOffset by animateFloatAsState(if (isPressed) 1f else 0f, if (enabled) tween(100) else snap())

    WithContentColor(contentColor) {
        // The offset comes before the caller's modifier, so the whole button shifts, yet layout
        // around it does not move. Pointer handling is off when disabled, and the hand cursor
        // shows only when enabled.
        Box(
            Modifier
                .offset(y = targetYOffset.dp)
                .then(modifier)
                .requiredHeightIn(min = minHeight)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                .minimumInteractiveComponentSize()
                .semantics { role = Role.Button }
                .surface(shape, backgroundColor, border)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick
                )
            ,
            propagateMinConstraints = true,
            content = {
                androidx.compose.material.ProvideTextStyle(value = MaterialTheme.typography.button) {
                    // propagateMinConstraints passes the Box's minimum size to this Row, so a
                    // button stretched by its modifier still centres its content. defaultMinSize
                    // repeats the minimum height for the row itself.
                    Row(
                        Modifier
                            .defaultMinSize(minHeight = minHeight)
                            .padding(padding),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                        content = content
                    )
                }
            },
        )
    }
}

/**
 * A secondary button that draws [content] inside [contentPadding].
 */
@Composable
fun ButtonWithContent(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = DefaultButtonPaddingValues,
    content: @Composable () -> Unit,
) = Button(onClick, modifier, enabled, padding = contentPadding, content = content)
