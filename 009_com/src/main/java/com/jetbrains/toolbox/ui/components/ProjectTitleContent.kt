/*
 * Renders a project's title and adds the space logo, with a translated tooltip, when the project
 * was cloned from one of the given instance domains.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.components.layout.ItemTitle

import name.kropp.kotlinx.gettext.I18n

private class ProjectTitleContent(
  private val project: LocalProject,
  private val spaceInstanceDomains: List<String>,
  private val i18n: I18n,
) : @Composable (String) -> Unit {
  @Composable
  override fun invoke(name: String) {
    // Computed again on each recomposition, so nothing is cached between renders.
    val isFromSpace = project.isClonedFromSpace(spaceInstanceDomains)

    ItemTitle(
      text = name,
      showSpaceLogo = isFromSpace,
      tooltipText = i18n.tr("Project from Space"),
      content = titleSpaceIconContent,
    )
  }
}
