/*
 * Builds the notification messages used across the UI, all drawn by the shared Message composable
 * with an optional icon, an accent border colour and a fill. The info, warning and error variants
 * differ only in which icon and accent colour they pass to Message. Each Dynamic variant wraps its
 * static variant in MessageAnimatedVisibility, so the message expands and fades in, or shrinks and
 * fades out, when `visible` changes. PluginUpdateAvailable and LicenseAgreementMessage are
 * ready-made messages built the same way. MessageTextAndActions puts text and an actions row side
 * by side when they fit the width, and stacks them otherwise.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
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
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Info message announcing an available plugin update, showing either the update button
 * or the progress of the running plugin action.
 */
@Composable
fun PluginUpdateAvailable(plugin: InstalledPluginViewState?, onUpdateRequest: () -> Unit) {
    // The localizer is read once here and captured by the nested lambdas below.
    val i18n = LocalI18n.current
    // The message is shown only when a plugin is given and it has an update, so passing a null
    // plugin hides the message.
    MessageAnimatedVisibility(plugin?.update != null) {
        Message(
            { InfoMessageIcon() },
            paddingValues = PaddingValues(1.5.unit, 1.unit),
            borderColor = DefaultInfoMessageAccent.current,
            backgroundKind = MessageBackground.DefaultFill
        ) {
            // The Box stacks the two fading layers in the same spot so they can cross-fade. The
            // minimum height of 3 units keeps the message from changing height while the layers
            // swap.
            Box(Modifier.heightIn(min = 3.unit).alignByBaseline().fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                val actionProgress = plugin?.actionProgress
                // A non-null actionProgress means an action is running, so the progress layer is
                // shown and the update row fades out.
                val displayProgress = actionProgress != null
                FastFadeInOut(!displayProgress) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        // If the translation comes back empty, the English literal is shown
                        // instead, so the label never renders blank.
                        Text(i18n.tr("Update available").takeIf { it.isNotEmpty() } ?: "Update available", Modifier.alignByBaseline())
                        // The update button needs the plugin itself, so it is left out whenever
                        // plugin is null.
                        plugin?.also { plugin ->
                            alignedByBaseline {
                                DynamicUpdatePluginButton(plugin, onClick = onUpdateRequest)
                            }
                        }
                    }
                }
                FastFadeInOut(displayProgress) {
                    // The layer's content comes from the actionProgress captured in this
                    // composition, so it renders nothing once actionProgress is null.
                    actionProgress?.also { progress ->
                        val progressValue by progress.value.collectAsState()
                        // collectAsState subscribes to the progress flows, so each emitted value
                        // or state change recomposes the Loader.
                        val progressState by progress.state.collectAsState()
                        // The loader's caption is the current state's title, localized through the
                        // same i18n instance as the rest of the message.
                        Loader(progress = progressValue) {
                          Text(progressState.title.localize(i18n))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shown while the footer is waiting for the user agreement. The message has no icon. The primary
 * button calls onShowEuaClick and the link calls onCancel, laid out in a HorizontalZebra row with
 * 2 units between them and aligned by baseline.
 */
@Composable
fun LicenseAgreementMessage(
    mainFooterState: MainFooterUiState.AwaitingEua,
    modifier: Modifier = Modifier,
    onShowEuaClick: () -> Unit,
    onCancel: () -> Unit,
) {
  val i18n = LocalI18n.current
  Message(null, modifier, borderColor = DefaultInfoMessageAccent.current, backgroundKind = MessageBackground.DefaultFill) {
    Column {
      // The {{toolName}} placeholder is filled from the footer state, so the title names the tool
      // whose installation is paused.
      Text(
        i18n.tr("{{toolName}} installation paused",
                "toolName" to mainFooterState.toolName),
        style = MaterialTheme.typography.h5)
      Spacer(Modifier.height(1.unit))
      SecondaryText(i18n.tr("Review the User Agreement to proceed with the installation"))
      HorizontalZebra(2.unit, Modifier.padding(top = 1.5.unit)) {
        Button(i18n.tr("Open User Agreement"), Modifier.alignByBaseline(), primary = true, onClick = onShowEuaClick)
        Link(i18n.tr("Cancel installation"), Modifier.alignByBaseline(), onClick = onCancel)
      }
    }
  }
}

/**
 * Prebuilt info message with the info icon.
 */
@Composable
fun InfoMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  // The info icon and the border use the same DefaultInfoMessageAccent, so the icon and outline
  // match in colour.
  Message(
    { InfoMessageIcon() },
    modifier,
    paddingValues,
    DefaultInfoMessageAccent.current,
    MessageBackground.DefaultFill,
    content = content
  )
}

/**
 * The InfoMessage, with enter and exit animation driven by `visible`.
 */
@Composable
fun DynamicInfoMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  MessageAnimatedVisibility(visible) { InfoMessage(modifier, paddingValues, content) }
}

/**
 * Prebuilt warning message with the warning icon.
 */
@Composable
fun WarningMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  Message(
    { WarningMessageIcon() },
    modifier,
    paddingValues,
    DefaultWarningMessageAccent.current,
    MessageBackground.DefaultFill,
    content = content
  )
}

/**
 * The WarningMessage, with enter and exit animation driven by `visible`.
 */
@Composable
fun DynamicWarningMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  MessageAnimatedVisibility(visible) { WarningMessage(modifier, paddingValues, content) }
}

/**
 * Prebuilt error message with the error icon.
 */
@Composable
fun ErrorMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  Message(
    { ErrorMessageIcon() },
    modifier,
    paddingValues,
    DefaultErrorMessageAccent.current,
    MessageBackground.DefaultFill,
    content = content
  )
}

/**
 * The ErrorMessage, with enter and exit animation driven by `visible`.
 */
@Composable
fun DynamicErrorMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  MessageAnimatedVisibility(visible) { ErrorMessage(modifier, paddingValues, content) }
}

/**
 * Message without an icon, that has an animated border.
 */
@Composable
fun ProgressMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  // No borderColor is passed here. The outline comes from animatedBorder, which follows the island
  // corner radius, instead of a static accent border.
  Message(
    null,
    modifier.animatedBorder(islandCornerRadius, 2000),
    paddingValues,
    backgroundKind = MessageBackground.DefaultFill,
    content = content
  )
}

/**
 * Shows a message string with its actions. The actions sit on the same line at the right edge when
 * there is room, and move below the text when there is not.
 */
@Composable
fun MessageTextAndActions(
  message: String,
  modifier: Modifier = Modifier,
  actions: @Composable RowScope.() -> Unit
) {
  Box(modifier) {
    // The custom layout reads exactly two top-level children, in order: first the text, then the
    // actions list.
    CustomFlowRowWithSubcomposition {
      Text(message)
      HorizontalActionsList(actions = actions)
    }
  }
}

@Composable
private fun CustomFlowRowWithSubcomposition(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // SubcomposeLayout is used so both children can be measured first, and only then is the decision
  // made between a single line and a stacked layout.
  SubcomposeLayout(modifier) { constraints ->
    val horizontalSpacing = ActionsHorizontalInterval.roundToPx()
    val verticalSpacing = MessageTextVerticalInterval.roundToPx()
    val maxWidth = constraints.maxWidth
    //assuming here that size of the message will never depend on the size of the actions and not the other way around,
    //pass the same parent constraints to both measurables
    val (firstMeasured, secondMeasured) = subcompose(Unit, content).map {
      it.measure(constraints)
    }
    // Worked example: with maxWidth 400, text 250 wide, spacing 8 and actions 160 wide, the total
    // is 418, which exceeds 400, so the actions go below the text.
    if (firstMeasured.width + horizontalSpacing + secondMeasured.width > maxWidth) {
      // The stacked height is the text height plus the spacing plus the actions height. For
      // example, 20 + 8 + 24 = 52.
      layout(maxWidth, firstMeasured.height + verticalSpacing + secondMeasured.height) {
        firstMeasured.placeRelative(0, 0)
        secondMeasured.placeRelative(0, firstMeasured.height + verticalSpacing)
      }
    }
    else {
      // On a single line, the row is as tall as the taller of the two children.
      val maxHeight = firstMeasured.height.coerceAtLeast(secondMeasured.height)
      layout(maxWidth, maxHeight) {
        firstMeasured.placeRelative(0, 0)
        // The actions are right-aligned by placing them at maxWidth minus their own width. For
        // example, 400 − 120 = 280.
        secondMeasured.placeRelative(maxWidth - secondMeasured.width, 0)
      }
    }
  }
}

/**
 * Actions that do not fit on one line wrap onto further lines inside this FlowRow.
 */
@Composable
fun HorizontalActionsList(
  modifier: Modifier = Modifier,
  actions: @Composable RowScope.() -> Unit
) {
  // Horizontal and vertical gaps between actions come from the shared action interval constants.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
    verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
    content = actions
  )
}

/**
 * Consistent animation of messages' appearance and disappearance.
 */
@Composable
private fun MessageAnimatedVisibility(
  visible: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable AnimatedVisibilityScope.() -> Unit
) {
  // Every Dynamic message uses the same vertical expand and shrink transitions, so they all appear
  // and disappear consistently.
  FadeInOut(
    visible,
    modifier,
    enter = defaultVerticalExpandTransition,
    exit = defaultVerticalShrinkTransition,
    content = content
  )
}

/**
 * A thin wrapper marked NonRestartable: it only forwards to MessageIcon with the info image key
 * and the info accent colour.
 */
@Composable
@NonRestartableComposable
internal fun InfoMessageIcon() = MessageIcon(GenericImageKeys.ConnectionActive, DefaultInfoMessageAccent.current)

/**
 * Warning message icon.
 */
@Composable
@NonRestartableComposable
fun WarningMessageIcon() = MessageIcon(GenericImageKeys.Warning, DefaultWarningMessageAccent.current)

/**
 * Error message icon.
 */
@Composable
@NonRestartableComposable
fun ErrorMessageIcon() = MessageIcon(GenericImageKeys.Error, DefaultErrorMessageAccent.current)
