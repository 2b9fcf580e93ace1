/*
 * Draws one remote environment's entry. It shows a header row with an optional icon, the name
 * (plus secondary information when present), the connection status and an actions menu, followed
 * by a description that includes the installed tools. The class holds the view state and
 * callbacks, and invoke emits the header and then the description, in that order.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlin.collections.map

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

private class EnvironmentItemColumnContent(
    private val environment: RemoteEnvironmentViewState,
    private val environmentStatus: ConnectionStatus,
    private val onClick: (tab: GatewayEnvironmentTab?, highlightTarget: HighlightTarget?) -> Unit,
    private val actionsState: State<List<ActionModel>>,
    private val onShowMoreInfo: () -> Unit,
    private val onShowTroubleshootingTab: () -> Unit,
    private val i18n: I18n,
    private val contextMenuExpandedState: MutableState<Boolean>,
    private val installedToolsState: State<List<InstalledToolViewState>>
) {

  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Row(
      Modifier
        .heightIn(min = 3.unit),
      horizontalArrangement = Arrangement.End
    ) {
      // The icon and its trailing spacer appear only when the icon is non-null, so without one the
      // name starts at the row's edge.
      environment.icon?.let { icon ->
        alignedByBaseline {
          EnvironmentItemIconContent(
            icon,
            environmentStatus
          )
        }
        Spacer(Modifier.width(0.75.unit))
      }

      val environmentSecondaryInformation = environment.secondaryInformation
      // weight(1f) lets the name take the remaining width, which pushes the status and menu to the
      // end of the row.
      val itemModifier = Modifier
        .weight(1f)
        .alignByBaseline()

      // Null or empty secondary information renders the name alone. Otherwise the name, two spaces
      // and the information go to breakableStringProvider together.
      if (environmentSecondaryInformation.isNullOrEmpty()) {
        breakableStringProvider(
          environment.name,
          EnvironmentItemNameContent(itemModifier)
        )
      } else {
        breakableStringProvider(
          environment.name,
          "  ",
          environmentSecondaryInformation,
          EnvironmentItemNameAndInfoContent(itemModifier)
        )
      }
      Spacer(Modifier.width(2.unit))

      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
          .heightIn(min = 3.unit)
          .alignByBaseline()
      ) {
        // An active connection shows a placeholder instead of the status indicator and its spacer.
        if (environmentStatus.isActive) {
          ActiveConnectionStatusPlaceholder()
        } else {
          ConnectionStatus(environmentStatus)
          Spacer(Modifier.width(0.75.unit))
        }

        // With an empty action list, no menu is emitted at all.
        if (actionsState.value.isNotEmpty()) {
          ItemMenu(
            i18n.tr("Environment actions"), actionsState.value.map { action ->
              if (action.parentDuplicate) {
                // A parentDuplicate action's handler calls onClick(null, null). remember keyed on
                // onClick keeps the same lambda across recompositions until onClick changes.
                action.asMenuItem(i18n, remember(onClick) { { onClick(null, null) } })
              } else {
                action.asMenuItem(i18n)
              }
            },
            isExpanded = contextMenuExpandedState
          )
        }
      }
    }

    // Reading the state's value here makes this composition recompose when the tool list changes.
    val list = installedToolsState.value
    // actions is passed as a reference to actionsState.value, so the description reads the current
    // list whenever it calls it.
    EnvironmentDescription(
      environment,
      environmentStatus,
      list,
      onClick = onClick,
      actions = remember(actionsState) { actionsState::value },
      onShowMoreInfo = remember(onShowMoreInfo) { { onShowMoreInfo() } },
      onShowTroubleshootingTab = remember(onShowTroubleshootingTab) { { onShowTroubleshootingTab() } }
    )
  }
}
