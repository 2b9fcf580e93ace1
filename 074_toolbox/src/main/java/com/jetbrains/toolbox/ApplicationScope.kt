/*
 * Declares overridable hooks for an app item's lifecycle (added, started, finished, changed,
 * removed, retried) and for each install step and command, plus an abstract name. Every default
 * does nothing, so a subclass overrides only the hooks it needs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact
import com.jetbrains.toolbox.model.InstallStep
import java.io.File

abstract class ApplicationScope {
	open fun prepareFeedItem(baseImageFeedItem: ApplyListener) {}

	open suspend fun onItemAdded(item: AppItem) {

	}

	open suspend fun onItemStarted(item: AppItem) {

	}

	open suspend fun onItemFinished(item: AppItem) {

	}

	open suspend fun onItemChanged(item: AppItem, previous: AppItem) {

	}

	open suspend fun onItemRemoved(item: AppItem) {

	}

	open suspend fun onItemRetried(item: AppItem) {

	}

	/**
	 * By default the step is returned unchanged. An override can substitute a different step by
	 * returning it, and validateCommand works the same way for commands.
	 */
	open fun validateStep(stage: Stage, item: AppItem, step: InstallStep, tempDir: File, logsDir: File): InstallStep {
		return step
	}

	open fun validateCommand(
		stage: Stage,
		item: AppItem,
		step: InstallStep,
		command: Artifact,
		tempDir: File,
		logsDir: File,
	): Artifact {
		return command
	}

	open fun onCommandExecuted(
		stage: Stage,
		item: AppItem,
		step: InstallStep,
		command: Artifact,
		tempDir: File,
		logsDir: File
	) {

	}

	open fun onStepCompleted(
		stage: Stage,
		item: AppItem,
		step: InstallStep,
		tempDir: File,
		logsDir: File
	) {

	}

	abstract val name: String
}
