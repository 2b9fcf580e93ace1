/*
 * Builds project list view models from a fixed set of managers, the shared available-tools state
 * and a coroutine scope, all captured once at construction. Callers obtain a view model through
 * the ProjectViewManager interface rather than wiring these dependencies themselves.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

class ProjectViewManagerImpl(private val projectManager: ProjectManager,
                             private val toolManager: ToolManager,
                             private val availableTools: StateFlow<AvailableTools>,
                             private val settingsManager: SettingsManager,
                             private val themeManager: ThemeManager,
                             private val serviceManager: ServiceManager,
                             private val snackbarManager: SnackbarManager,
                             private val i18n: I18n,
                             private val coroutineScope: CoroutineScope) : ProjectViewManager {

  /**
   * Each call creates a new ProjectListViewModel, so separate callers do not share view model
   * state, though every instance observes the same availableTools StateFlow and runs in the same
   * coroutineScope. The arguments do not follow this class's constructor order: themeManager and
   * serviceManager come last, after coroutineScope, to match the view model's own parameter order.
   */
  override fun projectList(): ProjectListViewModel = ProjectListViewModel(projectManager,
                                                                          toolManager,
                                                                          availableTools,
                                                                          settingsManager,
                                                                          snackbarManager,
                                                                          i18n,
                                                                          coroutineScope,
                                                                          themeManager,
                                                                          serviceManager)

}
