/*
 * Wraps the item and dialog texts in an ApplicationDescriptor and emits it through
 * services.getStates, suspending until emit returns.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.ApplicationDescriptor
import com.jetbrains.toolbox.Gate
import com.jetbrains.toolbox.serialization.DialogTexts
import com.jetbrains.toolbox.model.RawItem

internal suspend fun NativeGuiUninstallTask(item: RawItem, uninstallFeedback: DialogTexts, services: Gate) {
	val q = services.getStates
	val d = ApplicationDescriptor(item, uninstallFeedback)
	q.emit(d)
}
