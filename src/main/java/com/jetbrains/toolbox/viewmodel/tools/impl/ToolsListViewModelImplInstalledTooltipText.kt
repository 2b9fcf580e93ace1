/*
 * Builds tooltip text from a date-time by delegating to the trd extension on the injected I18n
 * instance.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import kotlinx.datetime.LocalDateTime

internal class ToolsListViewModelImplInstalledTooltipText(private val i18n: I18n) :(LocalDateTime) -> String {
	override operator fun invoke(dateTime: LocalDateTime): String {
		return i18n.trd(dateTime)
	}
}
