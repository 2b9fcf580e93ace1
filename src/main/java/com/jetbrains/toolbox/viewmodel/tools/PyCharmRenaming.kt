/*
 * Works out the PyCharm renaming cues for the Community and Professional tool ids and supplies the
 * matching localized texts. Each predicate compares the tool id, then checks with isRenameVersion
 * whether a version string is a 2025.1 release. Available tools are judged by their stable
 * version. Installed tools are judged by their current version and, for the title icon, also by
 * the version of a pending update.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.impl.release

object PyCharmRenaming {
  /**
   * These ids are compared by equality. Community controls the title icon, while Professional
   * controls the renamed flag and the extra version text.
   */
  private val pycharmCommunity: ToolId = ToolId("PyCharm-C")
  private val pycharmProfessional: ToolId = ToolId("PyCharm-P")

  fun getAvailableToolTitleIconTooltipText(i18n: I18n): String = i18n.tr(
    "PyCharm is now a single product! Switch manually to keep using all Community features for free " +
    "– now with Jupyter support included – or wait for the smooth migration path in 2025.2"
  )

  fun isToolTitleIconVisible(availableTool: AvailableToolViewState): Boolean {
    // Only the stable version is checked, so the Community icon shows when that version is a
    // 2025.1 release.
    return availableTool.toolId == pycharmCommunity && availableTool.stableVersionName.isRenameVersion()
  }

  fun isRenamed(availableTool: AvailableToolViewState): Boolean {
    return availableTool.toolId == pycharmProfessional && availableTool.stableVersionName.isRenameVersion()
  }

  fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? {
    // The comparison with true turns a missing update or missing version into false, so the
    // function returns null then.
    return if (tool.toolId == pycharmProfessional && tool.release().update?.version?.isRenameVersion() == true) {
      i18n.tr(
        "PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. " +
        "[url]https://jb.gg/phycharm-single-product|Learn more[/url]"
      )
    } else {
      null
    }
  }

  fun getInstalledToolTitleIconTooltipText(toolState: InstalledToolViewState, i18n: I18n): String {
    // A pending update selects the text about upgrading as usual; without one, the text about
    // switching manually is used.
    return if (toolState.updateItem != null) {
      i18n.tr(
        "PyCharm Community is now part of one unified PyCharm. " +
        "Switch to the unified PyCharm and get all core Community features for free, now with built-in Jupyter support. " +
        "You can upgrade to PyCharm Community 2025.1 as usual. A seamless migration will follow in the next release."
      )
    } else {
      i18n.tr(
        "PyCharm is now one unified product! Switch manually to keep using all Community features for free " +
        "– now with Jupyter support included – or wait for the smooth migration path in 2025.2."
      )
    }
  }

  fun isToolTitleIconVisible(toolState: InstalledToolViewState): Boolean {
    // Either version qualifies. For example, installed 2024.3 with a pending 2025.1.1 update gives
    // true.
    return toolState.toolId == pycharmCommunity && (toolState.isCurrentVersionRenamed() || toolState.isUpdateVersionRenamed())
  }

  fun isRenamed(installedTool: InstalledToolViewState): Boolean {
    return installedTool.toolId == pycharmProfessional && installedTool.isCurrentVersionRenamed()
  }

  /**
   * For example, "2025.1.1" gives true, "2025.1 EAP" gives false, and "2024.3" gives false.
   */
  private fun InstalledToolViewState.isCurrentVersionRenamed(): Boolean = version.isRenameVersion()

  /**
   * Gives false when the update item, the distribution id or the version name is null.
   */
  private fun InstalledToolViewState.isUpdateVersionRenamed(): Boolean =
    updateItem?.distributionId?.versionName?.isRenameVersion() == true

  // Only 2025.1 release builds are affected by the renaming
  private fun String.isRenameVersion(): Boolean =
    startsWith("2025.1") && !contains("EAP") && !contains("Nightly")

  /**
   * Only the installed flag picks the text; the tool id is not checked here.
   */
  fun getBadgeTooltipText(i18n: I18n, toolIsInstalled: Boolean): String {
    return if (toolIsInstalled) {
      i18n.tr(
        "PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. " +
        "No subscription? Use the core features for free, now with Jupyter support included. " +
        "[url]https://jb.gg/phycharm-single-product|Learn more[/url]"
      )
    } else {
      i18n.tr(
        "PyCharm is now one unified product! Start with a free one-month Pro trial, and then " +
        "continue with a Pro subscription or use core features for free, including Jupyter support. " +
        "[url]https://jb.gg/phycharm-single-product|Learn more[/url]"
      )
    }
  }
}
