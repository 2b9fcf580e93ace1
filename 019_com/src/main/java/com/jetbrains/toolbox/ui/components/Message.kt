/*
 * Builds the message cards of the Compose UI. Each public variant chooses an icon, an accent
 * border colour and padding, then calls the lambda-icon overload of Message, which draws an Island
 * with the icon and content side by side in a HorizontalZebra. The Dynamic variants and
 * PluginUpdateAvailable wrap a card in MessageAnimatedVisibility, so it expands in and shrinks out
 * vertically when its visibility flag changes. MessageTextAndActions lays out text plus actions
 * with a subcomposed layout: the actions stay on the text's line when both fit and drop below it
 * otherwise. Each icon helper uses the same accent colour as the border of its kind, so icon and
 * border always match.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.common.coroutines.flow.singleStateFlow
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.animations.animatedBorder
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState

import kotlin.math.max

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Default card padding whenever a caller passes none. The two notification progress cards override
 * it with a uniform 1.5 unit.
 */
private val DefaultMessagePaddings = PaddingValues(horizontal = 1.5.unit, vertical = 1.75.unit)

/**
 * Gap between the text and the actions when the custom layout puts the actions below the text.
 */
private val MessageTextVerticalInterval = 1.unit
/**
 * Serves two purposes: the spacing between actions in HorizontalActionsList, and the minimum gap
 * between text and actions when both share one line.
 */
private val ActionsHorizontalInterval = 1.75.unit
/**
 * Spacing between wrapped rows of actions inside the FlowRow only, not between text and actions.
 */
private val ActionsVerticalInterval = 0.75.unit

/**
 * Info and warning accents are public; the error accent below is private. Each accent is used for
 * both the border and the icon tint of its kind.
 */
val DefaultInfoMessageAccent = CrystalPalette.Blues.primaryAccent
val DefaultWarningMessageAccent = CrystalPalette.Statuses.yellow
private val DefaultErrorMessageAccent = CrystalPalette.Statuses.red

/**
 * Card with a spinner icon and blue border. The content is stacked vertically with a half-unit
 * gap, and onCancel is handed on to CwmProgressContent.
 */
@Composable
fun CwmProgressMessage(
    item: NotificationManagerImpl.CWMNotification.ProgressItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current
    Message(
        icon = { ProgressSpinner(24) },
        modifier = modifier,
        borderColor = CrystalPalette.Blues.primaryAccent.current,
        paddingValues = PaddingValues(1.5.unit),
    ) {
        VerticalZebra(gap = .5.unit) {
            CwmProgressContent(item, i18n, onCancel)
        }
    }
}

@Composable
fun LogCollectionProgressMessage(
    item: NotificationManagerImpl.LogCollectionNotification.ProgressItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current

    // When the item has no progress, a single-value flow holding null is collected instead, so
    // collectAsState always has a flow and the title is simply null.
    val actionProgressTitle by
    (item.progress?.state ?: singleStateFlow(null)).collectAsState()

    // With no icon, the progress content takes the card's full width.
    Message(
        icon = null,
        modifier = modifier,
        borderColor = CrystalPalette.Blues.primaryAccent.current,
        paddingValues = PaddingValues(1.5.unit),
    ) {
        VerticalZebra(gap = .5.unit) {
            LogCollectionProgressContent(item, i18n, onCancel, actionProgressTitle)
        }
    }
}

@Composable
fun PluginUpdateAvailable(
    plugin: InstalledPluginViewState?,
    onUpdateRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // False when plugin is null or has no update, so a null plugin keeps the card hidden.
    val updateExists = plugin?.update != null
    MessageAnimatedVisibility(visible = updateExists) {
        Message(
            icon = { InfoMessageIcon() },
            borderColor = DefaultInfoMessageAccent.current,
            paddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit)
        ) {
            PluginUpdateAvailableContent(plugin, i18n, onUpdateRequest)
        }
    }
}

@Composable
fun CheckingForUpdatesMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings
) {
    val i18n = LocalI18n.current
    // The return only passes on Message's Unit result; it behaves the same as a plain call.
    return Message(
        icon = { ProgressSpinner(24) },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = CrystalPalette.Blues.primaryAccent.current
    ) {
        Text(i18n.tr("Checking for updates…"))
    }
}

@Composable
fun LicenseAgreementMessage(
    mainFooterState: MainFooterUiState.AwaitingEua,
    modifier: Modifier = Modifier,
    onShowEuaClick: () -> Unit,
    onCancel: () -> Unit
) {
    val i18n = LocalI18n.current
    // No icon, and the default paddings apply because none are passed.
    Message(
        icon = null,
        modifier = modifier,
        borderColor = DefaultInfoMessageAccent.current,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = i18n.tr(
                    "{{toolName}} installation paused", "toolName" to mainFooterState.toolName
                ),
                style = MaterialTheme.typography.h5,
            )
            Spacer(modifier = Modifier.height(1.unit))
            SecondaryText(
                i18n.tr(
                    "Review the User Agreement to proceed with the installation"
                )
            )
            // The top padding separates the action buttons from the secondary text, and the 2-unit
            // gap spaces the buttons.
            HorizontalZebra(2.unit, modifier = Modifier.padding(top = 1.5.unit)) {
                LicenseAgreementActions(i18n, onShowEuaClick, onCancel)
            }
        }
    }
}

@Composable
fun InfoMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) = Message(
    icon = { InfoMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultInfoMessageAccent.current,
    content = content,
)

/**
 * The same card as InfoMessage, animated in and out with a vertical expand and shrink as visible
 * changes. The warning and error variants below follow the same pattern.
 */
@Composable
fun DynamicInfoMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) {
    MessageAnimatedVisibility(visible = visible) {
        InfoMessage(modifier, paddingValues, content)
    }
}

@Composable
fun WarningMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) = Message(
    icon = { WarningMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultWarningMessageAccent.current,
    content = content,
)

@Composable
fun DynamicWarningMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) {
    MessageAnimatedVisibility(visible = visible) {
        WarningMessage(modifier, paddingValues, content)
    }
}

@Composable
fun ErrorMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) = Message(
    icon = { ErrorMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultErrorMessageAccent.current,
    content = content,
)

@Composable
fun DynamicErrorMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) {
    MessageAnimatedVisibility(visible = visible) {
        ErrorMessage(modifier, paddingValues, content)
    }
}

/**
 * The outline comes from the animatedBorder modifier, drawn with the island corner radius, so
 * Island's own border colour is left Unspecified.
 */
@Composable
fun ProgressMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit
) = Message(
    icon = null,
    modifier = modifier.animatedBorder(islandCornerRadius, 2000),
    paddingValues = paddingValues,
    borderColor = Color.Unspecified,
    content = content
)

/**
 * Convenience overload: it turns an image key and tint into an icon lambda through MessageIcon and
 * delegates to the lambda overload.
 */
@Composable
internal fun Message(
    icon: ImageKey,
    iconTint: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) = Message(
    icon = {
        MessageIcon(icon, iconTint)
    },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = borderColor,
    content = content,
)

/**
 * Every card variant ends here. The icon lambda, possibly null, and the content go to
 * MessageContent inside a horizontal zebra with a one-unit gap.
 */
@Composable
internal fun Message(
    icon: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) = Island(
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = borderColor
) {
    HorizontalZebra(gap = 1.unit) {
        MessageContent(icon, content)
    }
}

/**
 * Emits exactly two children, the text first and the action list second. The custom layout below
 * depends on this count and order.
 */
@Composable
internal fun MessageTextAndActions(
    message: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit
) {
    Box(modifier) {
        CustomFlowRowWithSubcomposition {
            Text(message)
            HorizontalActionsList(actions = actions)
        }
    }
}

// Puts the actions next to the text when both fit into one line, otherwise below the text.
@Composable
private fun CustomFlowRowWithSubcomposition(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = SubcomposeLayout(modifier = modifier, measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(content) {
    { constraints: Constraints ->
        val actionsHorizontalInterval = ActionsHorizontalInterval.roundToPx()
        // The gap between text and wrapped actions uses the one-unit text interval, not
        // ActionsVerticalInterval.
        val actionsVerticalInterval = MessageTextVerticalInterval.roundToPx()

        // The layout always takes the full available width, which is what lets one-line actions
        // sit flush with the right edge.
        val maxLength = constraints.maxWidth

        // Subcomposes the content once under the key Unit; the results come back in emission
        // order.
        val messages = subcompose(Unit, content)

        val measuredMessages = messages.map {
            // Each child is measured against the full incoming constraints, so a long text can
            // take the whole width on its own and push the actions below.
            it.measure(constraints)
        }

        // Index 0 is the Text and index 1 is the actions, as MessageTextAndActions emits them.
        // Content with fewer than two children would throw here.
        val text = measuredMessages[0]
        val actions = measuredMessages[1]

        // Example: maxWidth 400, text 250, gap 14, actions 120 gives 384, which fits on one line.
        // Text 300 gives 434 > 400, so the actions wrap below. An exact match counts as fitting.
        if (
            text.width
            +
            actionsHorizontalInterval +
            actions.width > maxLength
        ) {
            // Stacked height is the text height, plus the gap, plus the actions height.
            layout(maxLength, text.height + actionsVerticalInterval + actions.height) {
                text.placeRelative(0, 0)
                actions.placeRelative(0, actionsVerticalInterval + text.height)
            }
        } else {
            // On one line both children are top-aligned at y 0, and the row is as tall as the
            // taller child.
            val maxHeight = max(text.height, actions.height)
            layout(maxLength, maxHeight) {
                text.placeRelative(0, 0)
                // Right-aligns the actions. placeRelative mirrors the x offset in right-to-left
                // layouts.
                actions.placeRelative(maxLength - actions.width, 0)
            }
        }
    }
})

@Composable
internal fun HorizontalActionsList(
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit
) {
    // Actions that don't fit the width wrap onto further rows, spaced by ActionsVerticalInterval.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
        verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
        content = actions
    )
}

/**
 * Shows or hides content with the shared vertical expand and shrink transitions, so every animated
 * card enters and leaves the same way.
 */
@Composable
private fun MessageAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) = FadeInOut(
    visible = visible,
    modifier = modifier,
    fadeInSpec = defaultVerticalExpandTransition,
    fadeOutSpec = defaultVerticalShrinkTransition,
    content = content
)

@Composable
internal fun InfoMessageIcon() {
    // The info icon uses the connectionActive image, tinted with the info accent.
    MessageIcon(GenericImageKeys.connectionActive, DefaultInfoMessageAccent.current)
}

@Composable
internal fun WarningMessageIcon() {
    MessageIcon(GenericImageKeys.warning, DefaultWarningMessageAccent.current)
}

@Composable
internal fun ErrorMessageIcon() {
    MessageIcon(GenericImageKeys.error, DefaultErrorMessageAccent.current)
}

/**
 * Icons default to 2 units, and the key may be null.
 */
@Composable
private fun MessageIcon(
    key: ImageKey?,
    tint: Color,
    modifier: Modifier = Modifier,
    imageSize: Dp = 2.unit
) {
    Icon(key = key, size = imageSize, tint = tint, modifier = modifier)
}
