/*
 * Builds the UI's message banners. Info, warning and error variants each pass an icon, an accent
 * colour and the default fill to the shared Message composable; the progress variant has no icon
 * and an animated border instead. The Dynamic variants wrap a banner in an expand-and-fade
 * visibility animation. MessageTextAndActions places text beside or above a wrapping row of action
 * buttons, depending on the available width. PluginUpdateAvailable shows a banner only while the
 * plugin has an update, and cross-fades between a text-and-button row and a loader driven by the
 * plugin's progress.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.notifications.MessageBackground
import com.jetbrains.toolbox.ui.notifications.MessageIcon
import com.jetbrains.toolbox.ui.notifications.ActionsHorizontalInterval
import com.jetbrains.toolbox.ui.notifications.ActionsVerticalInterval
import com.jetbrains.toolbox.ui.notifications.DefaultErrorMessageAccent
import com.jetbrains.toolbox.ui.notifications.DefaultInfoMessageAccent
import com.jetbrains.toolbox.ui.notifications.DefaultMessagePaddings
import com.jetbrains.toolbox.ui.notifications.DefaultWarningMessageAccent
import com.jetbrains.toolbox.ui.notifications.MessageTextVerticalInterval
import com.jetbrains.toolbox.ui.views.DynamicUpdatePluginButton
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun MessageTextAndActions(
    message: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit
) {
    // The custom layout inside reads its children by position, so this content must emit exactly
    // two root layouts in this order: the text first, then the actions row.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        CustomFlowRowWithSubcomposition {
            Text(message)
            HorizontalActionsList(actions = actions)
        }
    }
}

// Places the actions to the right of the text, or below it when both don't fit in one line.
@Composable
private fun CustomFlowRowWithSubcomposition(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    SubcomposeLayout(modifier = modifier) { constraints ->
        val horizontalMargin = ActionsHorizontalInterval.roundToPx()
        val verticalMargin = MessageTextVerticalInterval.roundToPx()
        val maxWidth = constraints.maxWidth
        // Each child is measured with the unchanged incoming constraints, so the text and the
        // actions may each take up to maxWidth. Index 0 is always treated as the message and index
        // 1 as the actions. Fewer than two children throws when indexing; any extra children are
        // measured but never placed.
        val placeables = subcompose(Unit, content).map { it.measure(constraints) }
        val messagePlaceable = placeables[0]
        val actionsPlaceable = placeables[1]
        // This is the width the side-by-side form would need. For example, with maxWidth 400 and a
        // margin of 8, text 250 wide and actions 120 wide give 378, so they stay on one line. Text
        // 300 wide gives 428, so the actions move below the text.
        var totalWidth = messagePlaceable.width + horizontalMargin + actionsPlaceable.width
        if (totalWidth > maxWidth) {
            // In the stacked case the gap is MessageTextVerticalInterval, not
            // ActionsVerticalInterval.
            layout(maxWidth, messagePlaceable.height + verticalMargin + actionsPlaceable.height) {
                messagePlaceable.placeRelative(0, 0)
                // When stacked, the actions start at the left edge, one gap below the bottom of
                // the text.
                actionsPlaceable.placeRelative(0, verticalMargin + messagePlaceable.height)
            }
        } else {
            // On a single line, the row is as tall as the taller of the two children, and both
            // children are top-aligned.
            val height = maxOf(messagePlaceable.height, actionsPlaceable.height)
            layout(maxWidth, height) {
                messagePlaceable.placeRelative(0, 0)
                // The actions sit against the right edge rather than directly after the text. With
                // maxWidth 400 and actions 120 wide, they start at x = 280.
                actionsPlaceable.placeRelative(maxWidth - actionsPlaceable.width, 0)
            }
        }
    }
}

@Composable
fun HorizontalActionsList(
    modifier: Modifier = Modifier,
    actions: @Composable (RowScope.() -> Unit)
) {
    // Actions that do not fit on one line wrap to further lines. The horizontal and vertical
    // action intervals set the spacing between items and between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
        verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
        content = actions
    )
}

@Composable
fun InfoMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    // The accent is read from its composition local here, so the banner follows whatever value the
    // surrounding theme provides.
    Message({ InfoMessageIcon() }, modifier, paddingValues, DefaultInfoMessageAccent.current, MessageBackground.DefaultFill, content = content)
}

@Composable
fun DynamicInfoMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    // When visible changes, the banner expands and fades in, or shrinks and fades out, instead of
    // appearing or disappearing at once.
    MessageAnimatedVisibility(visible = visible) {
        InfoMessage(modifier, paddingValues, content)
    }
}

@Composable
fun WarningMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    Message({ WarningMessageIcon() }, modifier, paddingValues, DefaultWarningMessageAccent.current, MessageBackground.DefaultFill, content = content)
}

@Composable
fun DynamicWarningMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    MessageAnimatedVisibility(visible = visible) {
        WarningMessage(modifier, paddingValues, content)
    }
}

@Composable
fun ErrorMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    Message({ ErrorMessageIcon() }, modifier, paddingValues, DefaultErrorMessageAccent.current, MessageBackground.DefaultFill, content = content)
}

@Composable
fun ProgressMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit
) {
    // Passes null for the icon and gives no accent colour, so Message falls back to its own
    // default for that. The modifier is wrapped by animatedBorder, which is given the island
    // corner radius and 2000.
    Message(null, animatedBorder(modifier, islandCornerRadius, 2000), paddingValues, background = MessageBackground.DefaultFill, content = content)
}

@Composable
private fun InfoMessageIcon() {
    // Uses the same accent as InfoMessage, so the icon matches the banner's accent colour.
    MessageIcon(GenericImageKeys.connectionActive, DefaultInfoMessageAccent.current)
}

@Composable
fun WarningMessageIcon() {
    MessageIcon(GenericImageKeys.warning, DefaultWarningMessageAccent.current)
}

@Composable
fun ErrorMessageIcon() {
    MessageIcon(GenericImageKeys.error, DefaultErrorMessageAccent.current)
}

/**
 * Message shown when an update is available for the plugin.
 */
@Composable
fun PluginUpdateAvailable(
    plugin: InstalledPluginViewState?,
    onUpdateRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    // The banner shows only when the plugin is non-null and has an update; a null plugin hides it.
    MessageAnimatedVisibility(
        visible = plugin?.update != null
    ) {
        Message(
            icon = {
                InfoMessageIcon()
            },
            contentPadding = PaddingValues(1.5.unit, 1.unit),
            accentColor = DefaultInfoMessageAccent.current,
            background = MessageBackground.DefaultFill,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The minimum height keeps the banner's height stable while its two overlapping layers
            // cross-fade.
            Box(
                modifier = Modifier.heightIn(min = 3.unit),
                contentAlignment = Alignment.CenterStart
            ) {
                // The loader layer is shown exactly when actionProgress is non-null, and the
                // text-and-button layer is shown otherwise. Both layers sit in the same Box, so
                // one fades out while the other fades in.
                val actionProgress = plugin?.actionProgress
                val isLoaderVisible = actionProgress != null
                FastFadeInOut(
                    visible = !isLoaderVisible
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // If the translation comes back empty, the English text is used, so the
                        // label is never blank.
                        Text(
                            text = i18n.tr("Update available").ifEmpty { "Update available" },
                            modifier = Modifier.alignByBaseline()
                        )
                        // The update button is composed only when there is a plugin to pass to it.
                        // It shares a baseline with the label.
                        plugin?.let {
                            alignedByBaseline {
                                DynamicUpdatePluginButton(
                                    plugin = it,
                                    onUpdateRequest = onUpdateRequest,
                                )
                            }
                        }
                    }
                }

                FastFadeInOut(
                    visible = isLoaderVisible
                ) {
                    // The value read above is checked again here, both for a smart cast and so
                    // that the flows are collected only while a progress object exists; otherwise
                    // this layer is empty.
                    if (actionProgress != null) {
                        // Collecting both the progress value and the progress state makes the
                        // Loader recompose whenever either changes. The state's title is localized
                        // with the current i18n instance.
                        val progress by actionProgress.value.collectAsState()
                        val progressMessage by actionProgress.state.collectAsState()
                        Loader(progress = progress) {
                            Text(progressMessage.title.localize(i18n))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Every animated banner in this code uses this same enter and exit pairing, so they all expand
    // and shrink vertically in the same way.
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enterTransition = defaultVerticalExpandTransition,
        exitTransition = defaultVerticalShrinkTransition,
        content = content
    )
}
