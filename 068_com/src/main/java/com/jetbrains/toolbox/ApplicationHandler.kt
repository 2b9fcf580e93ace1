package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import java.io.File

abstract class ApplicationHandler {
    abstract val name: String

    open suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {}

    open suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {}

    open suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}

    open suspend fun onApplicationUninstalled(item: LocalFeedItem) {}

    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}

    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}

    /**
     * Processes an installation step. The default implementation returns the step unchanged.
     *
     * @param stage The installation stage.
     * @param item The feed item being processed.
     * @param step Current step to process.
     * @param tempDir A directory the step may create temporary contents in.
     * @param logsDir A directory the step may write logs into.
     * @return processed step
     */
    open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep = step

    /**
     * Processes an installation step command. The default implementation returns the command unchanged.
     * @param stage The installation stage.
     * @param item The feed item being processed.
     * @param step Step that the command being processed belongs to.
     * @param command Command being processed.
     * @param tempDir A directory the step command may create temporary contents in.
     * @param logsDir A directory the step command may write logs into.
     * @return processed command
     */
    open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command = command

    /**
     * Cleans up after an installation step command. The default implementation does nothing.
     * @param stage The installation stage.
     * @param item The feed item being processed.
     * @param step Step that the command being processed belongs to.
     * @param command Command being processed.
     * @param tempDir A directory the step command may create temporary contents in.
     * @param logsDir A directory the step command may write logs into.
     */
    open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ) {
    }

    /**
     * Cleans up after an installation step. The default implementation does nothing.
     * @param stage The installation stage.
     * @param item The feed item being processed.
     * @param step Step that was processed.
     * @param tempDir A directory the step may create temporary contents in.
     * @param logsDir A directory the step may write logs into.
     */
    open fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
    }

    companion object {
        private var handlers: Array<ApplicationHandler?>? = arrayOfNulls(3)

        @JvmStatic
        fun setHandlers(text: Array<ApplicationHandler?>?) {
            handlers = text
        }

        @JvmStatic
        fun getHandlers(): Array<ApplicationHandler?>? {
            return handlers
        }
    }
}
