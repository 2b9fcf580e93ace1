/*
 * Renders a full-width VerticalZebra block inside a column and fills it with
 * LeftoverIDEDirectoriesItems, which receives every constructor value unchanged, so this class
 * only wraps item rendering in that container.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.CoroutineScope

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private class LeftoverIDEDirectoriesContent(
  private val sortedLeftoverTools: List<ToolDescriptor>,
  private val leftoverIDEDirectoryInfos: Map<LocalInstalledToolEntry, ToolDirectoryInfo>,
  private val i18n: I18n,
  private val confirmDeleteState: MutableState<ToolDescriptor?>,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val localScope: CoroutineScope,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    VerticalZebra(2.unit, Modifier.fillMaxWidth()) {
      // The items object is rebuilt on each recomposition, but confirmDeleteState is passed by
      // reference, so any write to it reaches the caller's state.
      with(LeftoverIDEDirectoriesItems(sortedLeftoverTools, leftoverIDEDirectoryInfos, i18n, confirmDeleteState,
                                       osIntegrationManager, statisticsManager, localScope)) {
        invoke()
      }
    }
  }
}
