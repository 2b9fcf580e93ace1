/*
 * Draws the tools list as a Compose group that the caller invokes with a Composer and change
 * flags. The class holds the tool lists, filter, view models, managers, callbacks and several
 * shared mutable states. When the group cannot be skipped, it emits a TraversableColumn whose body
 * is a ToolsListBodyContent built from all of these inputs. The mutable states are passed through
 * unchanged, so the body can write values the caller also sees.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * Stores every input as a private val and keeps no state of its own.
 */
class ToolsListContent(
  private val installedTools: List<InstalledToolViewState>,
  private val filteredAvailableTools: List<AvailableToolViewState>,
  private val filter: String,
  private val finalAvailableToolsVisibility: State<Boolean>,
  private val shownInstalledTools: List<InstalledToolViewState>,
  private val i18n: I18n,
  private val toolsListViewModel: ToolsListViewModel,
  private val statisticsManager: StatisticsManager,
  private val allowReordering: Boolean,
  private val listIsFiltered: Boolean,
  private val scope: CoroutineScope,
  private val informationalOnboardingFulfilled: Boolean,
  private val onboardingViewModel: OnboardingViewModel,
  private val firstInstalledEntryModelState: MutableState<InstalledToolViewState>,
  private val onToolLaunching: () -> Unit,
  private val onToolLaunched: () -> Unit,
  private val newUninstallingToolState: MutableState<NewToolUninstallInfo>,
  private val filterDependentAvailableToolsVisibility: MutableState<Boolean>,
  private val storageManager: StorageManager,
  private val tbeWarningVisible: Boolean,
  private val connectedToTbe: Boolean,
  private val onToolInstalling: () -> Unit
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Nothing changed since the last composition: skip this group
    if ((changed and 0xb) == 2 && composer.skipping) {
      // Leaves the column emitted earlier in place without running the body.
      composer.skipToGroupEnd()
    } else {
      // Reading finalAvailableToolsVisibility.value during composition makes this group observe
      // that State, so toggling visibility causes recomposition. The current value also goes into
      // the keys given to TraversableColumn, along with the two lists and the filter text.
      val keys = arrayOf(
        installedTools, filteredAvailableTools, finalAvailableToolsVisibility.value, filter
      )
      // The body receives the visibility State itself, not only its value, so it can read later
      // values.
      TraversableColumn(9, keys, content = ToolsListBodyContent(shownInstalledTools, filter, filteredAvailableTools, i18n, installedTools, toolsListViewModel, statisticsManager, allowReordering, listIsFiltered, scope, informationalOnboardingFulfilled, onboardingViewModel, firstInstalledEntryModelState, onToolLaunching, onToolLaunched, newUninstallingToolState, filterDependentAvailableToolsVisibility, storageManager, finalAvailableToolsVisibility, tbeWarningVisible, connectedToTbe, onToolInstalling))
    }
  }

}
