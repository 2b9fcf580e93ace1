/*
 * Builds the message cards of the UI: rounded islands with an accent color, an optional leading
 * icon and free content. Every card ends in the `Message` overload that takes a lambda icon, which
 * draws an `Island` holding a `HorizontalZebra` row. Info, warning and error cards each come as a
 * plain variant and a `Dynamic*` variant that fades and expands vertically through
 * `MessageAnimatedVisibility`. `MessageTextAndActions` puts a text beside its action buttons and
 * moves the buttons below the text when both do not fit in one row.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import org.jetbrains.crystal.animations.animatedBorder
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Progress card for a `ProgressItem` with a blue accent and a uniform 1.5-unit padding instead of
 * the default one; its icon and stacked rows come from the `cwmProgressMessage*` builders, and
 * `onCancel` is handed on to those rows.
 */
@Composable
fun CwmProgressMessage(
    item: NotificationManagerImpl.CWMNotification.ProgressItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current

    Message(
        icon = cwmProgressMessageIcon(),
        modifier = modifier,
        paddingValues = PaddingValues(1.5.unit),
        color = CrystalPalette.Blues.primaryAccent.current,
    ) {
        VerticalZebra(
            spaceBetween = 0.5.unit,
            content = cwmProgressMessageContent(
                item = item,
                i18n = i18n,
                onCancel = onCancel,
            ),
        )
    }
}

@Composable
fun PluginUpdateAvailable(
    plugin: InstalledPluginViewState?,
    onUpdateRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Shown only while the plugin reports an update; a null plugin also hides the card. The
    // nullable plugin is still passed to the content builder, so that builder must accept null.
    MessageAnimatedVisibility(plugin?.update != null) {
        Message(
            icon = pluginUpdateAvailableIcon(),
            paddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),
            color = DefaultInfoMessageAccent.current,
            content = pluginUpdateAvailableContent(
                plugin = plugin,
                i18n = i18n,
                onUpdateRequest = onUpdateRequest,
            ),
        )
    }
}


/**
 * Passing null as `paddingValues` is allowed, because it is forwarded as is to `Island`, which
 * accepts a nullable value.
 */
@Composable
fun CheckingForUpdatesMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
) {
    val i18n = LocalI18n.current
    Message(
        icon = checkingForUpdatesIcon(),
        modifier = modifier,
        paddingValues = paddingValues,
        color = CrystalPalette.Blues.primaryAccent.current,
        content = {
            Text(i18n.tr("Checking for updates…"))
        }
    )
}

/**
 * Card shown while an install waits for the user agreement; it has no icon and only uses the info
 * accent for the island color.
 */
@Composable
fun LicenseAgreementMessage(
    mainFooterState: MainFooterUiState.AwaitingEua,
    modifier: Modifier = Modifier,
    onShowEuaClick: () -> Unit,
    onCancel: () -> Unit,
) {
    val i18n = LocalI18n.current

    Message(
        icon = null,
        modifier = modifier,
        color = DefaultInfoMessageAccent.current,
        content = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The `{{toolName}}` placeholder is filled from the footer state, so the title
                // names the tool whose install is paused.
                Text(
                    i18n.tr("{{toolName}} installation paused", "toolName" to mainFooterState.toolName),
                    style = MaterialTheme.typography.h5,
                )
                Spacer(Modifier.height(1.unit))

                SecondaryText(i18n.tr("Review the User Agreement to proceed with the installation"))
                // The show-agreement and cancel callbacks are wired to the buttons made by
                // `licenseAgreementButtons`, laid out in a row 2 units apart.
                HorizontalZebra(
                    spaceBetween = 2.unit,
                    modifier = Modifier.padding(top = 1.5.unit),
                    content = licenseAgreementButtons(i18n, onShowEuaClick, onCancel),
                )
            }
        },
    )
}

/**
 * Info card whose icon and island share the same blue accent; `WarningMessage` and `ErrorMessage`
 * follow the same shape with their own accents.
 */
@Composable
fun InfoMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        icon = { InfoMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        color = DefaultInfoMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicInfoMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    // The animated wrapper keeps the card in the layout while it shrinks, so the content must
    // still be valid to compose during the hide transition.
    MessageAnimatedVisibility(visible = visible) {
        InfoMessage(
            modifier = modifier,
            paddingValues = paddingValues,
            content = content,
        )
    }
}

@Composable
fun WarningMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        icon = { WarningMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        color = DefaultWarningMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicWarningMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    MessageAnimatedVisibility(visible = visible) {
        WarningMessage(
            modifier = modifier,
            paddingValues = paddingValues,
            content = content,
        )
    }
}

@Composable
fun ErrorMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        icon = { ErrorMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        color = DefaultErrorMessageAccent.current,
        content = content,
    )
}

@Composable
fun DynamicErrorMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    MessageAnimatedVisibility(visible = visible) {
        ErrorMessage(
            modifier = modifier,
            paddingValues = paddingValues,
            content = content,
        )
    }
}

@Composable
fun ProgressMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    content: @Composable RowScope.() -> Unit,
) {
    // No icon and no accent color are given; the card is marked by an animated border drawn along
    // the island's corner radius instead.
    Message(
        icon = null,
        modifier = modifier.animatedBorder(IslandCornerRadius, 2000),
        paddingValues = paddingValues,
        content = content,
    )
}

/**
 * Internal icon helpers pair each fixed image key with the accent of its card, so icon and island
 * stay the same color.
 */
@Composable
internal fun InfoMessageIcon() {
    MessageIcon(
        key = GenericImageKeys.connectionActive,
        color = DefaultInfoMessageAccent.current,
    )
}

@Composable
internal fun WarningMessageIcon() {
    MessageIcon(
        key = GenericImageKeys.warning,
        color = DefaultWarningMessageAccent.current,
    )
}

@Composable
internal fun ErrorMessageIcon() {
    MessageIcon(
        key = GenericImageKeys.error,
        color = DefaultErrorMessageAccent.current,
    )
}

/**
 * Default size is 2 units; the helpers in this file rely on that default.
 */
@Composable
private fun MessageIcon(
    key: ImageKey,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 2.unit,
) {
    Icon(
        key = key,
        size = size,
        color = color,
        modifier = modifier,
    )
}

/**
 * Convenience overload for callers that have an image key and color; it wraps them in a lambda and
 * delegates to the lambda-based overload.
 */
@Composable
fun Message(
    icon: ImageKey,
    iconColor: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    color: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    Message(
        icon = { MessageIcon(key = icon, color = iconColor) },
        modifier = modifier,
        paddingValues = paddingValues,
        color = color,
        content = content,
    )
}

@Composable
fun Message(
    icon: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = DefaultMessagePaddings,
    color: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    // Icon and content are placed 1 unit apart in one horizontal row inside the island; a null
    // icon is passed on to `messageIconAndContent`.
    Island(
        modifier = modifier,
        paddingValues = paddingValues,
        color = color,
    ) {
        HorizontalZebra(
            spaceBetween = 1.unit,
            content = messageIconAndContent(icon, content),
        )
    }
}

@Composable
fun MessageTextAndActions(
    message: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // The text must be the first child and the actions the second, because the custom layout reads
    // its measured children in that order.
    Box(modifier = modifier) {
        CustomFlowRowWithSubcomposition {
            Text(message)
            HorizontalActionsList(actions = actions)
        }
    }
}

/**
 * Simplified FlowRow with a single subcomposition pass.
 * Doesn't support measuring and placing more than two [content] items.
 * Supports rows with overflow, not columns.
 */
@Composable
private fun CustomFlowRowWithSubcomposition(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = SubcomposeLayout(modifier, remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(content) {
    {
        // Pixel values are taken from the shared interval constants on each measure pass, so they
        // follow the current density.
        val horizontalSpacing = ActionsHorizontalInterval.roundToPx()
        val verticalSpacing = MessageTextVerticalInterval.roundToPx()

        val maxWidth = it.maxWidth
        // Each child is measured with the incoming constraints, so the text may take the whole
        // width. Fewer than two children make the destructuring below throw. A third child is
        // measured but never placed.
        val placeables = subcompose(Unit, content).map { measurable -> measurable.measure(it) }
        val (messageTextPlaceable, actionsPlaceable) = placeables
        // If the text, the gap and the actions exceed the width, the actions drop below the text.
        // Example: maxWidth 300, text 200, gap 10, actions 120 gives 330 > 300, so they stack.
        if (messageTextPlaceable.width + horizontalSpacing + actionsPlaceable.width > maxWidth) {
            // Stacked case: the height is text plus vertical gap plus actions, and the layout
            // always claims the full max width.
            layout(
                width = maxWidth,
                height = messageTextPlaceable.height + verticalSpacing + actionsPlaceable.height,
            ) {
                messageTextPlaceable.placeRelative(0, 0)
                actionsPlaceable
                    .placeRelative(0, verticalSpacing + messageTextPlaceable.height)
            }
        } else {
            // One-row case: the row is as tall as the taller child, the text sits at the start,
            // and the actions sit at maxWidth minus their width. `placeRelative` mirrors both
            // positions in right-to-left layouts.
            val height = maxOf(messageTextPlaceable.height, actionsPlaceable.height)
            layout(
                width = maxWidth,
                height = height,
            ) {
                messageTextPlaceable.placeRelative(0, 0)
                actionsPlaceable
                    .placeRelative(maxWidth - actionsPlaceable.width, 0)
            }
        }
    }
})

@Composable
fun HorizontalActionsList(
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // Actions wrap onto new rows when they run out of width. The horizontal gap matches the one
    // the custom row uses to decide whether to stack.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
        verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
        content = actions,
    )
}

@Composable
private fun MessageAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // All dynamic cards share this fade with vertical expand and shrink, so they slide the content
    // around them instead of making it jump.
    FadeInOut(
        visible = visible,
        modifier = modifier,
        expandedTransitionSpec = defaultVerticalExpandTransition,
        shrunkTransitionSpec = defaultVerticalShrinkTransition,
        content = content,
    )
}

val DefaultInfoMessageAccent: ThemeColor = CrystalPalette.Blues.primaryAccent

val DefaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow

/**
 * Kept private, so error styling is reachable outside this file only through `ErrorMessage` and
 * `DynamicErrorMessage`.
 */
private val DefaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red

/**
 * Default insets for most cards; the progress and plugin-update cards pass their own.
 */
private val DefaultMessagePaddings = PaddingValues(horizontal = 1.5.unit, vertical = 1.75.unit)

/**
 * Vertical gap between the text and the actions when `CustomFlowRowWithSubcomposition` stacks
 * them.
 */
private val MessageTextVerticalInterval = 1.unit

/**
 * Shared by the action row spacing and the stacking check, so changing it moves both the gap and
 * the point at which actions wrap below the text.
 */
private val ActionsHorizontalInterval = 1.75.unit

/**
 * Gap between wrapped rows of actions inside `HorizontalActionsList`.
 */
private val ActionsVerticalInterval = 0.75.unit
