/*
 * Immutable view state for an environment hint: its display text, an optional icon, stub entries
 * for its projects, and the callbacks to run when the user accepts or rejects it.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData

data class EnvironmentHintViewState(
  val id: String,
  val name: String,
  val description: String,
  val icon: Image?,
  val projectStubs: List<ProjectStubViewState>,
  val onAccept: () -> Unit,
  val onReject: () -> Unit
) {
  data class ProjectStubViewState(
    val name: String,
    val description: String,
    val iconData: ProjectIconData,
    val appName: String?,
    val appIcon: Image?
  )
}
