/*
 * A one-argument function object that applies the provider's current settings value to whichever
 * task it receives.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

private class SettingsApplier(provider: ProjectEntry) : Lambda<Unit>(1), Function1<Task, Unit> {
	override fun invoke(task: Task) {
		task.applySettings(provider.getSettings().getValue())
	}

	private val provider: ProjectEntry = provider
}
