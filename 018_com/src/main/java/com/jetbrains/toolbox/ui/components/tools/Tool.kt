/*
 * Private extension helpers give installed and available tool view states the same calls for
 * renaming, title-icon visibility and tooltip text, each delegating to PyCharmRenaming, plus two
 * status display timeouts and a fixed help link.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import kotlin.time.Duration.Companion.seconds
import name.kropp.kotlinx.gettext.I18n

private val DelayedStatusDisplayTimeout = 2.seconds

private val PendingStatusDisplayTimeout = 1.seconds

private fun AvailableToolViewState.isRenamed() = PyCharmRenaming.isRenamed(this)

private fun InstalledToolViewState.isRenamed() = PyCharmRenaming.isRenamed(this)

private fun InstalledToolViewState.isToolTitleIconVisible() = PyCharmRenaming.isToolTitleIconVisible(this)

private fun AvailableToolViewState.isToolTitleIconVisible() = PyCharmRenaming.isToolTitleIconVisible(this)

private fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n) =
  PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)

/**
 * Unlike the installed variant, the receiver is not passed on, so this tooltip text depends only
 * on i18n.
 */
private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n) =
  PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)

/**
 * Both view-state types return the same link whatever the receiver holds.
 */
private fun InstalledToolViewState.helpUrl() = "https://docs.example/single-product"

private fun AvailableToolViewState.helpUrl() = "https://docs.example/single-product"
