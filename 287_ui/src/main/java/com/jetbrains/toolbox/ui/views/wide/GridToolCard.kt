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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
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
 * Whether the enclosing [GridToolCard] currently shows its keyboard focus ring.
 * Defaults to `false`.
 */
val LocalCardFocused = compositionLocalOf { false }

/**
 * Card for a tool grid cell that shows a tool icon (with an optional [Badge]), the tool
 * [name] as title, an optional [titleTag] after the title, an optional [titleAction] and
 * a [body] slot.
 *
 * A focus ring is drawn while the card or one of its descendants has focus in keyboard
 * input mode. [accessibleStateDescription] and [accessibleContent], when given, become the
 * card's state description and content description.
 *
 * When [onActionClick] is set, the card is rendered as a split card with a separate action
 * part described by [actionTooltip]; otherwise it is a plain card.
 *
 * [background] is drawn inside the card below its content and receives whether the card
 * is currently active.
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
    background: (@Composable BoxScope.(visuallyActive: Boolean) -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit = {},
) {
    val windowInputModeManager = LocalInputModeManager.current
    // Focus of the card itself or of anything inside it counts; the ring is shown in keyboard mode only.
    var focused by remember { mutableStateOf(false) }
    // Focus alone is not enough, so a card that keeps focus after a switch to pointer input draws
    // no ring.
    val showFocusRing = focused && windowInputModeManager.inputMode == InputMode.Keyboard
    // The caller's modifier comes first, and the focus, border and semantics modifiers are
    // appended after it.
    val focusModifier = modifier.onFocusChanged { focused = it.isFocused || it.hasFocus }
    val focusRingModifier = if (showFocusRing) {
        focusModifier.border(FocusRingWidth, CrystalPalette.Blues.primaryAccent.current, islandShape)
    } else focusModifier
    // Semantics are added only for non-null values, so an absent description leaves the node's own
    // semantics unchanged.
    val identifiedModifier = if (accessibleStateDescription != null) focusRingModifier.semantics {
        stateDescription = accessibleStateDescription
    } else focusRingModifier
    val accessibleModifier = if (accessibleContent != null) identifiedModifier.semantics {
        contentDescription = accessibleContent
    } else identifiedModifier
    val title: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            // Lets the background and the content see whether the focus ring is showing.
            CompositionLocalProvider(LocalCardFocused provides showFocusRing) {
                // Invoked before the content inside the same Box, so the background is drawn
                // beneath the icon and text.
                background?.invoke(this, LocalCardState.current.active)
                CardContentLayout(
                    Modifier.fillMaxSize(),
                    null,
                    toolCardIcon(icon, badge, iconEnabled),
                    null,
                ) {
                    TitleScaffold({
                        // A non-filling weight lets the name take only the width it needs, so the
                        // tag sits right after the text and the name is the part that shrinks when
                        // space runs out.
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
    // Without a separate action the card is a plain Card. Clickability follows onClick, and a
    // no-op handler fills in when it is null.
    if (onActionClick == null) {
        Card(
            accessibleModifier, onClick != null, tooltip, onClick ?: {},
            title,
        )
    } else {
        // Localized here to become the action part's content description. A null tooltip leaves
        // the action part without one.
        val actionDescription = actionTooltip?.let { localize(it, LocalI18n.current) }
        SplitCard(
            accessibleModifier, onClick != null, true, onClick ?: {}, onActionClick,
            tooltip, actionTooltip,
            { SplitCardActionLayout(if (actionDescription == null) Modifier else Modifier.semantics { contentDescription = actionDescription }) },
            title,
        )
    }
}

/**
 * Returns a slot lambda, and the icon size is supplied by the layout that invokes it.
 */
private fun toolCardIcon(
    icon: Image?,
    badge: Badge?,
    enabled: Boolean,
): @Composable (Dp) -> Unit = { iconSize ->
    WithBadge(badge) {
        ToolIcon(icon, iconSize = iconSize, enabled = enabled)
    }
}

/**
 * Secondary text line for [GridToolCard], ellipsized after [maxLines] lines.
 */
@Composable
fun ToolCardCaption(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) = SubtitleScaffold {
    Text(
        text = text,
        modifier = modifier,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Progress bar of a grid tool card: animated towards the value for definite progress,
 * indeterminate otherwise.
 */
@Composable
fun GridToolCardProgress(progress: ProgressValue, modifier: Modifier = Modifier) {
    val progressModifier = modifier
        .fillMaxWidth()
        .height(ProgressBarHeight)
        .clip(RoundedCornerShape(ProgressBarHeight / 2))
        .testTag("GridToolCard.Progress")
    val fill = CrystalPalette.Blues.primaryAccent.current
    val track = CrystalPalette.General.primaryBackground.current
    when (progress) {
        is ProgressValue.Definite -> {
            // Created once and seeded with the first value, so the bar appears at that value
            // without animating. Later values animate on from wherever the bar currently is.
            val animated = remember { Animatable(progress.value) }
            LinearProgressIndicator(
                progress = animated.value,
                modifier = progressModifier,
                color = fill,
                backgroundColor = track,
            )
            // Keyed on the target value, so a new value cancels the running animation and restarts
            // it from the current animated position.
            LaunchedEffect(progress.value) {
                animated.animateTo(progress.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
            }
        }

        ProgressValue.Indefinite -> {
            // Called without a progress value, so the indicator runs indeterminate.
            LinearProgressIndicator(
                modifier = progressModifier,
                color = fill,
                backgroundColor = track,
            )
        }
    }
}

private val FocusRingWidth = 1.dp

private val ProgressBarHeight = 4.dp
