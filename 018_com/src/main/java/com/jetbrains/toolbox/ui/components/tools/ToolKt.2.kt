/*
 * Draws an installed tool's description as a vertical stack of rows. ToolDescription passes its
 * arguments to ToolDescriptionLayout with the version row and the what's-new link both switched
 * on. The layout shows, in order: the version, a row picked by the state's content mode, an
 * optional notice and an optional what's-new link.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState.ContentMode
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Composables that draw the description of an installed tool.
@Composable
private fun ToolDescription(
  state: InstalledToolViewState.ToolDescriptionViewState,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: () -> Unit
) {
  // Only displayToolVersion and displayWhatsNew are fixed to true here; every other argument is
  // passed through unchanged.
  ToolDescriptionLayout(
    state = state,
    displayToolVersion = true,
    opening = opening,
    displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
    displayWhatsNew = true,
    modifier = modifier,
    onCancelProgressRequest = onCancelProgressRequest
  )
}

@Composable
private fun ToolDescriptionLayout(
  state: InstalledToolViewState.ToolDescriptionViewState,
  displayToolVersion: Boolean,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  displayWhatsNew: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: () -> Unit
) {
  val i18n = LocalI18n.current
  VerticalZebra(0.75.unit, modifier = modifier) {
    if (displayToolVersion) {
      // The download tooltip wraps the version only when the local counterpart is missing;
      // otherwise the same version row is drawn bare.
      if (state.localCounterpartStatus.isMissing()) {
        TooltipArea(i18n.tr("Clicking on this tool will download it locally before opening")) {
          ToolVersion(state, opening)
        }
      } else {
        ToolVersion(state, opening)
      }
    }

    when (val mode = state.mode) {
      is ContentMode.PendingStatus -> {
        // produceState starts at false and sets true only after the first composition, so this row
        // is skipped on the first frame and appears on the next recomposition.
        val displayActiveStatus by produceState(initialValue = false) { value = true }
        if (displayActiveStatus) {
          ItemContentFlow {
            Text(mode.text)
            TextButton(onClick = onCancelProgressRequest) {
              Text(i18n.tr("Cancel"))
            }
          }
        }
      }
      is ContentMode.PendingUpdateTooltip -> {
        // The semantics block gives accessibility services mode.accessibilityText, while the
        // visible text stays mode.text.
        Text(text = mode.text, modifier = Modifier.semantics { text = AnnotatedString(mode.accessibilityText) })
      }
      is ContentMode.ActiveStatus -> {
        // Unlike DelayedActiveStatus below, this status row is shown from the first frame.
        ToolActiveStatusRow(state = mode.state, onCancel = onCancelProgressRequest)
      }
      is ContentMode.DelayedActiveStatus -> {
        // This uses the same one-frame delay as PendingStatus before the active status row
        // appears.
        val displayActiveStatus by produceState(initialValue = false) { value = true }
        if (displayActiveStatus) {
          ToolActiveStatusRow(state = mode.state, onCancel = onCancelProgressRequest)
        }
      }
      is ContentMode.NoContent -> {
        // When the flag is false, NoContent leaves this slot empty.
        if (displayConfigurationByEnterpriseStatus) {
          Text(i18n.tr("Configuring\u2026"))
        }
      }
    }

    // A null notice adds no row.
    state.notice?.let {
      ToolNotice(it)
    }

    if (displayWhatsNew) {
      state.whatsNew?.let {
        WhatsNewInToolLink(
          it,
          FusEnums.UISource.TOOL_TAB,
          Modifier.testTag("InstalledToolWhatsNew.WhatsNew"),
          true,
          false
        )
      }
    }
  }
}
