/*
 * Builds the item for one environment hint: a row with an optional icon, the hint name taking the
 * free width, and accept and reject buttons with tooltips, then the hint's description below it.
 * HintContent runs inside the caller's ColumnScope, so the row and description stack vertically.
 * The reject button calls back into the hint state through onReject.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

// Pieces of an environment hint item: the reject button, the accept and
// reject tooltips, the hint text, and the row that lays them out.
// Used here, declared elsewhere in this file:
//   fun EnvironmentHintDescription(hint: EnvironmentHintViewState)
//   fun HintIcon(icon: Image)
//   fun AcceptImportButton(i18n: I18n, hint: EnvironmentHintViewState)
@Composable
private fun RejectImportButton(hint: EnvironmentHintViewState) {
  IconButton(onClick = { hint.onReject() }, imageKey = GenericImageKeys.Close)
}

@Composable
private fun RowScope.HintActions(i18n: I18n, hint: EnvironmentHintViewState) {
  // Each button gets its own TooltipArea, with its label looked up through i18n.tr.
  TooltipArea(i18n.tr("Accept import")) {
    AcceptImportButton(i18n, hint)
  }
  TooltipArea(i18n.tr("Reject import")) {
    RejectImportButton(hint)
  }
}

@Composable
private fun HintButtons(i18n: I18n, hint: EnvironmentHintViewState) {
  // HintActions needs a RowScope receiver, which this content lambda supplies.
  HorizontalZebra(spacing = 1.unit) {
    HintActions(i18n, hint)
  }
}

@Composable
private fun RowScope.HintText(breakScope: BreakableStringProviderScope, text: String) {
  // weight(1f) gives the text all width left after the icon and buttons. alignByBaseline lines it
  // up with the baseline-aligned icon and buttons.
  Text(
    text = text,
    modifier = Modifier.weight(1f).alignByBaseline().testTag("Hint"),
  )
}

@Composable
private fun HintContent(hint: EnvironmentHintViewState, i18n: I18n, scope: ColumnScope) {
  scope.run {
    Row(
      modifier = Modifier.heightIn(min = 3.unit),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.Top,
    ) {
      // The icon and its spacer appear only when hint.icon is non-null. Otherwise the text starts
      // at the row's edge.
      hint.icon?.let {
        alignedByBaseline { HintIcon(it) }
        Spacer(Modifier.width(0.75.unit))
      }

      // The name goes through breakableStringProvider, whose lambda gets the text to draw.
      breakableStringProvider(hint.name) { text -> HintText(this, text) }

      alignedByBaseline { HintButtons(i18n, hint) }
    }

    EnvironmentHintDescription(hint)
  }
}
