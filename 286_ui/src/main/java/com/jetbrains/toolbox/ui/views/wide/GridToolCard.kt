/*
 * Builds the grid-layout tool card, plus a caption and a thin progress bar that callers place in
 * its body. GridToolCard tracks its own focus and draws a focus ring only while it has focus and
 * the input mode is keyboard. It passes that same flag to its content through LocalCardFocused. It
 * adds accessibility descriptions to the caller's modifier and assembles icon, title and body into
 * one content lambda. That lambda goes to SplitCard when an action handler is given, otherwise to
 * Card. GridToolCardProgress keeps one Animatable per definite bar, so new values glide in rather
 * than jump.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Card
import com.jetbrains.toolbox.ui.components.CardContentLayout
import com.jetbrains.toolbox.ui.components.LocalCardState
import com.jetbrains.toolbox.ui.components.SplitCard
import com.jetbrains.toolbox.ui.components.SplitCardActionLayout
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import com.jetbrains.toolbox.ui.components.TitleScaffold
import com.jetbrains.toolbox.ui.components.ToolIcon

import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * True when this card currently holds focus and the last input was a keyboard.
 */
val LocalCardFocused = compositionLocalOf { false }

private val FocusRingWidth = 1.dp

/**
 * A card for tools in the grid layout.
 *
 * @param titleTag An optional composable displayed after the title.
 * @param titleAction An optional action placed in the title row.
 * @param background The card background. If `null`, no background is drawn. Receives `isActive` from the current card state.
 * @param body The content placed inside [TitleScaffold] below the title, for example a [ToolCardCaption] and a [GridToolCardProgress].
 */
@Composable
fun GridToolCard(
    name: String,
    icon: Image?,
    modifier: Modifier = Modifier,
    badge: Badge? = Badge.None,
    iconEnabled: Boolean = true,
    accessibleContent: String? = null,
    accessibleStateDescription: String? = null,
    tooltip: LocalizableString? = null,
    onClick: (() -> Unit)? = null,
    actionTooltip: LocalizableString? = null,
    onActionClick: (() -> Unit)? = null,
    titleTag: (@Composable () -> Unit)? = null,
    titleAction: (@Composable (Dp, Dp, ThemeColor) -> Unit)? = null,
    background: (@Composable BoxScope.(isActive: Boolean) -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    val inputModeManager = LocalInputModeManager.current
    // Focus is tracked here, not read from the card, and hasFocus also counts a focused
    // descendant, so the ring stays while, for example, the title action holds focus.
    var isFocused by remember { mutableStateOf(false) }
    // Clicking the card with a mouse still focuses it, but the input mode is then not Keyboard, so
    // no ring appears.
    val showFocusRing = isFocused && inputModeManager.inputMode == InputMode.Keyboard

    // The caller's modifier comes first, so its size and padding constraints apply before the
    // focus listener, border and semantics added below.
    var cardModifier = modifier
        .onFocusChanged { isFocused = it.isFocused || it.hasFocus }

    if (showFocusRing) {
        cardModifier = cardModifier.border(FocusRingWidth, CrystalPalette.Blues.primaryAccent.current, islandShape)
    }
    // Each description is attached only when given; a null leaves the card's semantics as they
    // are.
    if (accessibleStateDescription != null) {
        cardModifier = cardModifier.semantics { stateDescription = accessibleStateDescription }
    }
    if (accessibleContent != null) {
        cardModifier = cardModifier.semantics { contentDescription = accessibleContent }
    }
    val cardContent: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            // Descendants receive the ring visibility, not raw focus, so LocalCardFocused is false
            // for a card focused by mouse or touch.
            CompositionLocalProvider(LocalCardFocused provides showFocusRing) {
                // Invoked first inside the Box, so the background is drawn beneath the content;
                // `active` is read from LocalCardState where this content is composed.
                background?.invoke(this, LocalCardState.current.active)
                CardContentLayout(
                    modifier = Modifier.fillMaxSize(),
                    icon = toolCardIcon(icon, badge, iconEnabled),
                ) {
                    TitleScaffold({
                        // A weight with fill set to false lets a long name shrink to leave room
                        // for the tag without stretching a short name across the row.
                        Text(name, Modifier.weight(1f, false))
                        if (titleTag != null) {
                            Spacer(Modifier.width(0.75.unit))
                            titleTag()
                        }
                    }, titleAction, body)
                }
            }
        }
    }

    if (onActionClick != null) {
        // Localized once here so the action area can carry it as a content description; with no
        // tooltip the action layout gets a plain Modifier.
        val actionAccessibleContent = actionTooltip?.localize(LocalI18n.current)
        // A card with only an action handler still uses the split layout; the main part is
        // disabled and given an empty click lambda.
        SplitCard(
            modifier = cardModifier,
            enabled = onClick != null,
            accessibleContent = true,
            onClick = onClick ?: {},
            onActionClick = onActionClick,
            tooltip = tooltip,
            actionTooltip = actionTooltip,
            actionContent = {
                SplitCardActionLayout(
                    modifier = if (actionAccessibleContent == null) {
                        Modifier
                    } else {
                        Modifier.semantics { contentDescription = actionAccessibleContent }
                    },
                )
            },
            content = cardContent,
        )
    } else {
        // Same rule as the split case: with no onClick the card is disabled and receives a no-op
        // handler.
        Card(cardModifier, onClick != null, tooltip, onClick ?: {}, cardContent)
    }
}

/**
 * Returns a lambda so that CardContentLayout supplies the icon size; the badge wraps the icon, and
 * the default Badge.None is passed through unchanged.
 */
private fun toolCardIcon(icon: Image?, badge: Badge?, enabled: Boolean): @Composable (Dp) -> Unit =
    { size ->
        WithBadge(badge) {
            ToolIcon(icon, size = size, enabled = enabled)
        }
    }

@Composable
fun ToolCardCaption(text: String, modifier: Modifier = Modifier, maxLines: Int = 2, color: Color = Color.Unspecified) {
    SubtitleScaffold {
        // Text past maxLines (two by default) is cut with an ellipsis so captions keep cards at a
        // uniform height.
        Text(
            text,
            modifier,
            color,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

private val ProgressBarHeight = 4.dp

/**
 * A thin progress bar for a grid tool card.
 * Definite values animate smoothly between updates instead of jumping;
 * indefinite progress shows a moving segment.
 */
@Composable
fun GridToolCardProgress(progress: ProgressValue, modifier: Modifier = Modifier) {
    // Corner radius is half the 4 dp height, giving the bar rounded ends of 2 dp.
    val progressModifier = modifier
        .fillMaxWidth()
        .height(ProgressBarHeight)
        .clip(RoundedCornerShape(ProgressBarHeight / 2))
        .testTag("GridToolCard.Progress")
    val color = CrystalPalette.Blues.primaryAccent.current
    val trackColor = CrystalPalette.General.primaryBackground.current
    when (progress) {
        is ProgressValue.Definite -> {
            // The initial value is used only on first composition; later values arrive through the
            // LaunchedEffect below. Switching to Indefinite and back discards this Animatable, so
            // the bar restarts at the new value without animating.
            val animatedProgress = remember { Animatable(progress.value) }
            LinearProgressIndicator(
                progress = animatedProgress.value,
                modifier = progressModifier,
                color = color,
                backgroundColor = trackColor,
            )
            // Keyed on the value: going from 0.2 to 0.6 restarts the effect and animates from 0.2
            // toward 0.6. A value arriving mid-animation cancels the run and starts again from the
            // current animated position.
            LaunchedEffect(progress.value) {
                animatedProgress.animateTo(
                    targetValue = progress.value,
                    animationSpec = ProgressIndicatorDefaults.progressAnimationSpec,
                )
            }
        }

        ProgressValue.Indefinite -> {
            // Omitting progress selects the indeterminate indicator, which shows a moving segment
            // instead of a fill level.
            LinearProgressIndicator(
                modifier = progressModifier,
                color = color,
                backgroundColor = trackColor,
            )
        }
    }
}
