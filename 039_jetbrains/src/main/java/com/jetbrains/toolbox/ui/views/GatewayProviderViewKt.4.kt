/*
 * Builds the lazy-list rows for a provider's remote environments and the environment hints shown
 * after them. environmentItems adds one keyed item per environment, drawn by
 * EnvironmentItemContent. When any hints exist, it then adds a header row with an "Import all"
 * link, followed by one keyed item per hint. EnvironmentItemContent fetches each environment's
 * project and tool models through getter callbacks, highlights the matching environment and ties
 * an effect to the environment id. Two small helpers read and write an integer MutableState
 * holding the environment count.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit

// Header row above the environment hints, with a link that accepts all of them.
@Composable
private fun AllHintsHeader(
    i18n: I18n,
    hints: List<EnvironmentHintViewState>,
) =
    Row(
        Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
      // Weight 1f lets the text fill the remaining width, which pushes the link to the end of the
      // row.
      SecondaryText(
          text = i18n.tr("Connections found on your computer"),
          modifier = Modifier.weight(1f),
      )
      // Keyed on hints, so the callback is rebuilt when the list changes; it calls onAccept on
      // every hint in list order.
      val importHints: () -> Unit = remember(hints) { { hints.forEach { it.onAccept() } } }
      Link(text = i18n.tr("Import all"), onClick = importHints)
    }

@Composable private fun EnvironmentItemContent(
    highlightedEnvironment: String?,
    environment: RemoteEnvironmentViewState,
    highlightShape: RoundedCornerShape,
    projectsViewModelGetter: (id: DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (id: DevEnvironmentId) -> StateFlow<List<IdeProductViewState>>,
    highlightController: HighlightController,
    navigator: Navigator,
    viewModel: DevEnvironmentProviderViewModel,
) {
  // Only the environment whose id equals highlightedEnvironment gets the highlight; a null value
  // leaves every item plain.
  val highlightModifier = when {
    highlightedEnvironment != null &&
        environment.id.environmentId == highlightedEnvironment ->
      Modifier.highlightable(HighlightedEnvironment(
          highlightedEnvironment), shape = highlightShape)

    else -> Modifier
  }
  // Both lookups run on each recomposition and use the same environment.id.
  val model = projectsViewModelGetter(environment.id)
  val flow = toolListViewModelGetter(environment.id)
  // The lambda is rebuilt only when the controller, navigator or environment changes, and it
  // passes the tab and target on to environmentTabSelected.
  val onSelect: (tab: GatewayEnvironmentTab, target: HighlightTarget) -> Unit =
      remember(
          highlightController,
          navigator,
          environment,
      ) {
        { tab, highlightTarget ->
          environmentTabSelected(highlightController,
              navigator,
              environment,
              tab,
              highlightTarget)
        }
      }
  val onOpen: () -> Unit =
      remember(
          navigator,
          environment,
      ) {
        {
          navigator.navigate(Screen.GatewayEnvironment(environment.id))
        }
      }
  EnvironmentItem(environment,
      model,
      flow,
      highlightModifier,
      onSelect,
      onOpen)
  // Keyed on the id, so the effect restarts when the id changes and is disposed when the item
  // leaves composition.
  DisposableEffect(environment.id) { environmentEffect(viewModel, environment, this) }
}

private fun LazyListScope.environmentItems(
    environmentList: List<RemoteEnvironmentViewState>,
    highlightedEnvironment: String?,
    highlightShape: RoundedCornerShape,
    projectsViewModelGetter: (id: DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (id: DevEnvironmentId) -> StateFlow<List<IdeProductViewState>>,
    highlightController: HighlightController,
    navigator: Navigator,
    viewModel: DevEnvironmentProviderViewModel,
    stateDelegate: State<ProviderViewState>,
    i18n: I18n,
) {
  for (environment in environmentList) {
    // Keying by id keeps each item's state when the list reorders; duplicate ids would break the
    // lazy list's unique-key rule.
    item(key = environment.id) {
      EnvironmentItemContent(
          highlightedEnvironment,
          environment,
          highlightShape,
          projectsViewModelGetter,
          toolListViewModelGetter,
          highlightController,
          navigator,
          viewModel,
      )
    }
  }

  // The hints are read from the provider state while the list is built, so a change to that state
  // leads to a rebuild.
  val hints = stateDelegate.value.environmentHints
  if (hints.isNotEmpty()) {
    // This fixed key must not clash with any environment id or hint id.
    item(key = "all_hints") {
      AllHintsHeader(i18n, hints)
    }
  }

  // Hint rows follow the header; an empty list adds no header and no rows.
  for (hint in hints) {
    item(key = hint.id) {
      EnvironmentHintItem(hint)
    }
  }
}

// Getter and setter of the environment count state.
private fun environmentCount(environmentCountDelegate: MutableState<Int>): Int =
    environmentCountDelegate.value

/**
 * Writing the state recomposes any composable that read the count.
 */
private fun setEnvironmentCount(environmentCountDelegate: MutableState<Int>, value: Int) {
  environmentCountDelegate.value = value
}
