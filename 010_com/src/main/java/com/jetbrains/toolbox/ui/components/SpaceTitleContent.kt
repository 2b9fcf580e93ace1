/*
 * Renders an organization's title with ItemTitle and always passes isSpaceProject = true. The
 * per-project title reads that flag from the project instead.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

private class SpaceTitleContent(
  private val organizationName: String,
  private val i18n: I18n,
) {
  @Composable
  operator fun invoke() {
    ItemTitle(
      titleText = organizationName,
      isSpaceProject = true,
      tooltipText = i18n.tr("Projects from Space"),
      spaceIconContent = titleSpaceIconContent
    )
  }
}
