/*
 * Builds the message banners: every variant ends in the `Message` overload that takes an icon
 * lambda, which puts an optional icon item and the content into a `HorizontalZebra` row inside a
 * bordered `Island`. Info, warning and error variants differ only in icon and accent colour, and
 * the `Dynamic*` variants and `PluginUpdateAvailable` wrap a message in
 * `MessageAnimatedVisibility` so it expands in and shrinks out when `visible` changes.
 * `MessageTextAndActions` measures its text and actions through a subcomposition layout and puts
 * them on one line or stacks them. The colour and spacing constants at the end are shared by all
 * of them.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import org.jetbrains.crystal.animations.animatedBorder
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun CwmProgressMessage(item: NotificationManagerImpl.Companion.CWMNotification.ProgressItem, modifier: Modifier = Modifier, onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    Message(
        icon = { },
        modifier = modifier,
        paddingValues = PaddingValues(1.5.unit),
        borderColor = CrystalPalette.Blues.primaryAccent.current
    ) {
        VerticalZebra(0.5.unit) {
            item(item.caption) { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) }

            // The view text is mapped and collected as Compose state, so each change recomposes
            // the block below.
            val text by item.rdText.radioButtonTitle.textProxy.forView().mapContent { 
                it.text.substringBeforeOrNull("\n", "")
            }.collectAsState()
            // The cancel row is shown only while the mapped text is not blank; it fades and
            // shrinks away otherwise, so Cancel is unavailable without text.
            AnimatedVisibility(text.isNotBlank(), enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                HorizontalZebra(1.unit) {
                    // `weight(1F)` gives the text all width left after the link, so a long line is
                    // cut with an ellipsis and Cancel stays visible.
                    item { Text(text, modifier = Modifier.weight(1F), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    item { LinkButton(i18n.tr("Cancel"), onCancel, small = true) }
                }
            }
        }
    }
}

@Composable
fun PluginUpdateAvailable(plugin: InstalledPluginViewState?, onUpdateRequest: () -> Unit) {
    val i18n = LocalI18n.current
    // The banner shows only when both `plugin` and its `update` are non-null.
    MessageAnimatedVisibility(plugin?.update != null) {
        Message(
            icon = { InfoMessageIcon() },
            paddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),
            borderColor = DefaultInfoMessageAccent.current
        ) {
            HorizontalActionsList {
                // The count falls back to 0 when `plugin` or `update` is null, so content composed
                // in that state still gets a value.
                Text(i18n.pluralize("plugin.ready.update", plugin?.update?.length ?: 0), modifier = Modifier.weight(1F))
                SecondaryButton({ onUpdateRequest() }, text = i18n.tr("Update"))
            }
        }
    }
}

@Composable
fun CheckingForUpdatesMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings) {
    val i18n = LocalI18n.current
    // The empty icon lambda leaves an icon item with nothing in it, and the border uses the blue
    // accent.
    Message({}, modifier, paddingValues, borderColor = CrystalPalette.Blues.primaryAccent.current) {
        Text(i18n.tr("Checking for updates…"))
    }
}

@Composable
fun InfoMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    Message(
        icon = { InfoMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = DefaultInfoMessageAccent.current,
        content = content
    )

@Composable
fun DynamicInfoMessage(visible: Boolean, modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    MessageAnimatedVisibility(visible) {
        // Forwards unchanged to `InfoMessage`, so the animated and static versions look the same.
        InfoMessage(modifier, paddingValues, content)
    }

@Composable
fun WarningMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    Message(
        icon = { WarningMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = DefaultWarningMessageAccent.current,
        content = content
    )

@Composable
fun DynamicWarningMessage(visible: Boolean, modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    MessageAnimatedVisibility(visible) {
        WarningMessage(modifier, paddingValues, content)
    }

@Composable
fun ErrorMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    Message(
        icon = { ErrorMessageIcon() },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = DefaultErrorMessageAccent.current,
        content = content
    )

@Composable
fun ProgressMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = DefaultMessagePaddings, content: @Composable RowScope.() -> Unit) =
    Message(
        icon = null,
        modifier = modifier.animatedBorder(islandCornerRadius, 2000),
        paddingValues = paddingValues,
        borderColor = Color.Unspecified,
        content = content
    )

/**
 * Wraps a plain vector and tint into the lambda form, so callers can use any icon while the layout
 * stays in the other overload.
 */
@Composable
fun Message(
    icon: ImageVector,
    iconTint: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) =
    Message(
        icon = { MessageIcon(icon, iconTint) },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = borderColor,
        content = content
    )

/**
 * Core banner: `Island` supplies padding and border, and the zebra row spaces the icon and content
 * `1.unit` apart.
 */
@Composable
fun Message(
    icon: @Composable (RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) =
    Island(
        modifier = modifier,
        paddingValues = paddingValues,
        content = {
            HorizontalZebra(1.unit) {
                // A null icon drops the item entirely; an empty lambda still adds one.
                if (icon != null) item { icon() }
                item { content() }
            }
        },
        borderColor = borderColor
    )

@Composable
fun MessageTextAndActions(
    message: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit
) {
    Box(modifier = modifier) {
        // The order matters: the layout treats its first child as the text and its second as the
        // actions.
        CustomFlowRowWithSubcomposition {
            Text(text = message)
            HorizontalActionsList(actions = actions)
        }
    }
}

// Places the actions to the right of the text when both fit on one line, otherwise below the text.
@Composable
private fun CustomFlowRowWithSubcomposition(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Keyed on `content`, so the measure policy is rebuilt only when a new content lambda is
    // passed.
    val measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(content) {
        { constraints: Constraints ->
            val horizontalSpacing = ActionsHorizontalInterval.roundToPx()
            val verticalSpacing = MessageTextVerticalInterval.roundToPx()
            val maxWidth = constraints.maxWidth
            // Both children are measured against the full incoming constraints. `content` must
            // emit at least two layouts, or the index reads below fail.
            val placeables = subcompose(Unit, content).map { measurable -> measurable.measure(constraints) }
            val text = placeables[0]
            val actions = placeables[1]
            // Example with maxWidth 400 and spacing 14: text 250 plus actions 150 gives 414, so
            // they stack; text 200 gives 364, so they share a line.
            if (text.width + horizontalSpacing + actions.width > maxWidth) {
                // Stacked height is both heights plus the vertical interval, and the width is
                // always `maxWidth`.
                layout(maxWidth, text.height + verticalSpacing + actions.height) {
                    text.placeRelative(0, 0)
                    actions.placeRelative(0, verticalSpacing + text.height)
                }
            } else {
                layout(maxWidth, maxOf(text.height, actions.height)) {
                    text.placeRelative(0, 0)
                    // On one line, the actions are pushed to the right edge and the text stays at
                    // the start.
                    actions.placeRelative(maxWidth - actions.width, 0)
                }
            }
        }
    }
    SubcomposeLayout(modifier, measurePolicy)
}

@Composable
fun HorizontalActionsList(modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) =
    FlowRow(
        modifier,
        Arrangement.spacedBy(ActionsHorizontalInterval),
        Arrangement.spacedBy(ActionsVerticalInterval),
        content = actions
    )

@Composable
private fun MessageAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enter = defaultVerticalExpandTransition,
        exit = defaultVerticalShrinkTransition,
        content = content
    )
}

@Composable
private fun InfoMessageIcon() {
    MessageIcon(Gateway.connectionActive, DefaultInfoMessageAccent.current)
}

@Composable
private fun WarningMessageIcon() {
    MessageIcon(Gateway.warning, DefaultWarningMessageAccent.current)
}

@Composable
private fun ErrorMessageIcon() {
    MessageIcon(Gateway.error, DefaultErrorMessageAccent.current)
}

@Composable
private fun MessageIcon(imageVector: ImageVector, tint: Color, modifier: Modifier = Modifier, imageSize: Dp = 2.unit) {
    Icon(imageVector = imageVector, modifier = modifier, imageSize = imageSize, tint = tint)
}

/**
 * Public, unlike the other accents, and read through `.current` where it is used, as in
 * `PluginUpdateAvailable`.
 */
val DefaultInfoMessageAccent = CrystalPalette.Blues.primaryAccent

private val DefaultWarningMessageAccent = CrystalPalette.Statuses.yellow
private val DefaultErrorMessageAccent = CrystalPalette.Statuses.red

/**
 * Default padding for every variant except `CwmProgressMessage` and `PluginUpdateAvailable`, which
 * pass their own.
 */
private val DefaultMessagePaddings = PaddingValues(horizontal = 1.5.unit, vertical = 1.75.unit)
/**
 * The gap between the text and the actions only when `CustomFlowRowWithSubcomposition` stacks
 * them.
 */
private val MessageTextVerticalInterval = 1.unit
/**
 * Used both between actions and as the text-to-actions gap in the one-line fit check.
 */
private val ActionsHorizontalInterval = 1.75.unit
private val ActionsVerticalInterval = 0.75.unit
