/*
 * Exposes one method that supplies a project list view model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

interface ProjectViewManager {
  fun projectList(): ProjectListViewModel
}
