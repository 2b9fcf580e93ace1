/*
 * Shows at most one of two blocking enterprise dialogs over the app window: a Toolbox
 * version-update dialog driven by a view-model state object, or a restricted-mode license notice
 * driven by a boolean flow. EnterpriseDialogs collects both flows, routes them to
 * ToolboxUpdateDialog or LicenseLimitDialog, and wires the buttons back to view-model calls. The
 * update dialog draws a translucent scrim and centres a width-capped surface on it. Inside, a
 * custom measure policy spaces the title, text and optional notice by baseline distances rather
 * than box edges, and a row of action buttons follows.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.geometry.unit

/**
 * All three slot paddings are the same 24 dp horizontal inset; vertical spacing comes only from
 * the baseline distances below.
 */
private val TitlePadding = Modifier.padding(start = 24.dp, end = 24.dp)
private val TextPadding = Modifier.padding(start = 24.dp, end = 24.dp)
private val NoticePadding = Modifier.padding(start = 24.dp, end = 24.dp)
/**
 * Baseline gaps are in sp so they grow with the font scale; the measure policy converts them to
 * pixels with roundToPx.
 */
private val TitleBaselineDistanceFromTop = 40.sp
private val TextBaselineDistanceFromTitle = 36.sp
private val NoticeBaselineDistanceFromText = 30.sp

/**
 * Scrim colour with separate light and dark variants, both translucent so the app stays faintly
 * visible behind the dialog.
 */
private val BACKGROUND = ThemeColor(
  light = Color.White.copy(alpha = 0.80F),
  dark = Color.Black.copy(alpha = 0.60F),
)

@Composable
fun EnterpriseDialogs(
  versionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
  licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
) {
  // Both values are collected as Compose state, so any emission recomposes this function and may
  // change which dialog is shown.
  val versionUpdateDialogState by versionUpdateDialogViewModel.state.collectAsState()
  val shouldLicenseDialogBeDisplayed by licenseLimitDialogViewModel.shouldBeDisplayed.collectAsState()

  versionUpdateDialogState?.let {
    ToolboxUpdateDialog(
      title = it.header,
      text = it.text,
      notice = it.postponeText,
      hasActions = it.hasUpdateAction || it.hasPostponeAction,
      hasUpdateAction = it.hasUpdateAction,
      hasPostponeAction = it.hasPostponeAction,
      onUpdate = { versionUpdateDialogViewModel.update() },
      onRemindLater = { versionUpdateDialogViewModel.remindLater() }
    )
  }

  // The license notice is suppressed whenever an update state exists, so the update dialog takes
  // precedence and the license dialog appears only once that state is null.
  if (versionUpdateDialogState == null && shouldLicenseDialogBeDisplayed) {
    LicenseLimitDialog(
      onOk = { licenseLimitDialogViewModel.hide() }
    )
  }
}

@Composable
private fun LicenseLimitDialog(
  onOk: () -> Unit
) {
  val i18n = LocalI18n.current
  // rememberUpdatedState lets the click lambda read the latest onOk on each invocation even if the
  // lambda was captured in an earlier composition; the update dialog's callbacks use the same
  // pattern.
  val onOkState = rememberUpdatedState(onOk)

  Dialog(
    primaryButton = i18n.tr("OK"),
    onPrimaryAction = { onOkState.value.invoke() },
    titleContent = { Text(i18n.tr("Restricted Mode"), fontWeight = FontWeight.Bold) }
  ) {
    Text(i18n.tr("Your organization has fewer licenses for IDE Provisioner than the number of configured users. The Toolbox App is currently operating in restricted mode, you cannot update or install IDEs. Reach out to your administrator for further assistance."))
  }
}

@Composable
private fun ToolboxUpdateDialog(
  title: String,
  text: String,
  notice: String?,
  hasActions: Boolean,
  hasUpdateAction: Boolean,
  hasPostponeAction: Boolean,
  onUpdate: () -> Unit,
  onRemindLater: () -> Unit,
) {
  val i18n = LocalI18n.current
  val appWindow = LocalWindowDescriptor.current
  val windowSize = appWindow.size

  // Width steps down with the window, checked widest first: a 500 dp window fails the 600 dp test,
  // passes the 480 dp one and gets a 440 dp dialog; anything under 480 dp gets 320 dp.
  val dialogWidth = when {
    windowSize.width >= 600.dp -> 580.dp
    windowSize.width >= 480.dp -> 440.dp
    else -> 320.dp
  }

  val onUpdateState = rememberUpdatedState(onUpdate)
  val onRemindLaterState = rememberUpdatedState(onRemindLater)

  Box(modifier = Modifier) {
    // Translucent scrim covering the whole window behind the dialog
    val backgroundModifier = Modifier
      .fillMaxHeight()
      .fillMaxWidth()
      .background(BACKGROUND.current)
      .pointerInput(Unit) {}
    // Emitted before the Surface, so the dialog draws above the scrim; the empty pointerInput
    // handler makes the scrim a hit-test target without acting on the events.
    Box(backgroundModifier)

    val dialogModifier = Modifier
      .shadow(elevation = 1.25.unit, shape = DialogShape())
      .align(Alignment.Center)
    // requiredWidthIn caps the surface at dialogWidth but sets no minimum, so short content can
    // give a narrower dialog.
    Surface(
      dialogModifier.requiredWidthIn(min = 0.dp, max = dialogWidth),
      shape = DialogShape(),
      color = DialogColors.background,
      contentColor = DialogColors.content
    ) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // A null notice makes the layout emit no notice slot, so no notice gap is added below the
        // text.
        AlertDialogBaselineLayout(
          title = { UpdateDialogTitle(title) },
          text = { UpdateDialogText(text) },
          notice = if (notice != null) {
            { UpdateDialogNotice(notice) }
          } else {
            null
          }
        )
        // The caller sets hasActions to hasUpdateAction or hasPostponeAction, so the row is
        // skipped when neither button would appear, and the else branch leaves a 3-unit bottom gap
        // instead.
        if (hasActions) {
          Row(
            modifier = Modifier.padding(
              start = 3.unit,
              top = 3.unit,
              end = 3.unit,
              bottom = 3.unit,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            if (hasUpdateAction) {
              Button(
                text = i18n.tr("Update"),
                onClick = { onUpdateState.value.invoke() },
                primary = true,
              )
            }
            if (hasPostponeAction) {
              Spacer(Modifier.width(1.unit))
              Button(
                text = i18n.tr("Remind me tomorrow"),
                onClick = { onRemindLaterState.value.invoke() },
              )
            }
          }
        } else {
          Spacer(Modifier.height(3.unit))
        }
      }
    }
  }
}

@Composable
private fun ColumnScope.AlertDialogBaselineLayout(
  title: @Composable () -> Unit,
  text: @Composable () -> Unit,
  notice: @Composable (() -> Unit)?
) {
  // Each slot is tagged with a layoutId that the measure policy looks up by name; weight(1f, fill
  // = false), reachable because this is a ColumnScope extension, bounds the block by the column's
  // leftover height without forcing it to fill that space.
  Layout(
    content = {
      Box(TitlePadding.layoutId("title").align(Alignment.Start)) { title() }
      Box(TextPadding.layoutId("text").align(Alignment.Start)) { text() }
      if (notice != null) {
        Box(NoticePadding.layoutId("notice").align(Alignment.Start)) { notice() }
      }
    },
    modifier = Modifier.weight(1f, fill = false),
    measurePolicy = AlertDialogBaselineLayoutPolicy
  )
}

@Composable
private fun UpdateDialogTitle(title: String) = Text(title, fontWeight = FontWeight.Bold)

@Composable
private fun UpdateDialogText(text: String) = Text(text)

@Composable
private fun UpdateDialogNotice(notice: String) = SecondaryText(notice)

/**
 * Stacks the title, text and notice slots so that each first baseline lies the fixed distance
 * below the slot above's last baseline (the title's below the top).
 */
private val AlertDialogBaselineLayoutPolicy = MeasurePolicy { measurables, constraints ->
  val slots = listOf("title", "text", "notice").mapNotNull { id ->
    measurables.firstOrNull { it.layoutId == id }?.measure(constraints.copy(minHeight = 0))
  }
  // Distances are matched to slots by position; title and text are always emitted, so only the
  // notice can be missing, and it is last.
  val distances = listOf(TitleBaselineDistanceFromTop, TextBaselineDistanceFromTitle, NoticeBaselineDistanceFromText).map { it.roundToPx() }
  var lastBaseline = 0
  // Each slot's top is set so its first baseline lands the given distance below the previous last
  // baseline; with no first baseline the top edge is used, and with no last baseline the bottom
  // edge stands in. At density 1, a title with both baselines at 15 gets y = 0 + 40 - 15 = 25 and
  // sets lastBaseline to 40; a text with first baseline 15 then gets y = 40 + 36 - 15 = 61.
  val positions = slots.mapIndexed { index, placeable ->
    val y = lastBaseline + distances[index] - (placeable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0)
    lastBaseline = y + (placeable[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: placeable.height)
    y
  }
  val width = slots.maxOfOrNull { it.width } ?: 0
  // Height is the lowest slot bottom, not a sum of heights: a 60 px text at y 61 gives 121. Width
  // is the widest slot, and both fall back to 0 with no slots.
  val height = slots.zip(positions).maxOfOrNull { (placeable, y) -> y + placeable.height } ?: 0
  layout(width, height) {
    // Every slot is placed at x 0, so horizontal insets come only from each slot Box's padding
    // modifier.
    slots.zip(positions).forEach { (placeable, y) -> placeable.place(0, y) }
  }
}
