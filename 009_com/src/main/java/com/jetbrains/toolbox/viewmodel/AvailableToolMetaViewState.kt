package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * The view state of tool's meta information that will be displayed to the user.
 *
 * @param toolId the tool ID
 * @param toolName the tool's name
 * @param toolOverview the overview of this tool
 * @param installFooter a tool's action footer accompanying the overview
 */
data class AvailableToolMetaViewState(
	private val toolId: ApplicationType,
	val toolName: String,
	val toolOverview: ToolOverviewViewState,
	val installFooter: ToolInstallFooterViewState
)
