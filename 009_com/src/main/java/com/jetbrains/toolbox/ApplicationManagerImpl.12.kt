/*
 * Runs the extra steps a feed item declares after install and before uninstall, applying the
 * per-channel enable or disable choices. Each of the two suspend entry points loads the item's
 * channel settings, picks the step list and settings map for its stage, and hands them to one
 * shared loop. For each enabled step, the loop makes a temp directory and a dated log directory
 * and notifies the activation handlers around the step and around each command. Each command runs
 * either through the item's own launcher or as a separate process, and a required step's failure
 * ends the loop.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.applicationHandler.InstallStage
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.logic.beforeUninstallSteps
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.feed.logic.postInstallSteps
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger

/**
 * Acts as both the ApplicationManager and a ProtocolHandler, and builds its local-application and
 * channel-settings helpers from the injected services.
 */
class ApplicationManagerImpl private constructor(
    private val context: ToolboxContext,
    private val persistentStateComponent: PersistentStateComponent,
    private val feedManager: FeedManager,
    private val errorReporter: ErrorReporter,
    private val notificationsService: NotificationsService,
    private val eventListener: EventListener,
    private val remoteTasks: RemoteTasks,
    private val productLauncherProvider: ProductLauncherProvider,
    private val protocolHandler: ProtocolHandler,
    private val tasksHost: TasksHost,
    private val wslService: WslService
) : ApplicationManager, ProtocolHandler {

    /**
     * This receives the manager itself, and the step loop uses its run(item) to start the
     * installed product when a command names no executable.
     */
    private val locals: LocalApplications = LocalApplications(
        feedManager,
        eventListener,
        productLauncherProvider,
        this,
        wslService,
        context.i18n.pluralize
    )

    private val settings = ChannelSettingsManager(context, feedManager, locals, eventListener, wslService)

    /**
     * The lambda passes each app it receives to eventListener.applicationChanged and returns the
     * same app.
     */
    private val activationHandlers: ApplicationHandlers =
        ApplicationHandlers { app -> app.also { eventListener.applicationChanged(it) } }

    private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
        val channelSettings = settings.loadChannelSettings(item.channel)

        // If the channel has no stored settings, this map is empty, so every step falls back to
        // its own enabled default.
        val postInstallStepsSettings = channelSettings?.afterInstallStepSettings ?: emptyMap()

        val postInstallSteps = item.feedItem.postInstallSteps
        applyAdditionalInstallSteps(
            InstallStage.Install,
            postInstallSteps,
            postInstallStepsSettings,
            progress,
            item
        )
    }

    private suspend fun applyBeforeUninstallStep(item: LocalFeedItem, progress: ActionProgress) {
        val channelSettings = settings.loadChannelSettings(item.channel)

        val beforeUninstallStepsSettings = channelSettings?.beforeUninstallStepSettings ?: emptyMap()

        val beforeUninstallSteps = item.feedItem.beforeUninstallSteps
        applyAdditionalInstallSteps(
            InstallStage.Uninstall,
            beforeUninstallSteps,
            beforeUninstallStepsSettings,
            progress,
            item
        )
    }

    private fun applyAdditionalInstallSteps(
        stage: InstallStage,
        steps: List<AdditionalInstallStep>,
        stepsSettings: Map<String, AdditionalStepSettings>,
        progress: ActionProgress,
        item: LocalFeedItem
    ) {
        for (step in steps) {
            // A step listed in the settings uses the stored flag, otherwise its own default
            if (stepsSettings.contains(step.id) || !step.enabled) {
                val settings = stepsSettings[step.id]
                val enabled = if (settings != null) settings.enabled else step.enabled
                if (!enabled) {
                    Logger.info("$stage Step '${step.id}' is disabled ${if (step.enabled) "in settings" else "by default"}")
                    continue
                }
            }

            if (step.progress.visible) {
                progress.update(trl(step.progress.message), false)
            }

            // Each step gets its own temp directory, which the outer finally deletes even when the
            // step is skipped or fails.
            val temp = Files.createTempDirectory("toolbox-temp").toFile()
            // The name has the form update-<progress id>-yyyyMMdd-HHmmss, zero-padded, so 9:07:03
            // becomes 090703. Two steps that start in the same second get the same log directory.
            val updateWithDate = DateTimeFormatterBuilder()
                .appendLiteral("update-${progress.id}-")
                .appendValue(ChronoField.YEAR, 4)
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .appendValue(ChronoField.DAY_OF_MONTH, 2)
                .appendLiteral('-')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
                .format(LocalDateTime.now())

            val logDirectory = logsDirectory / updateWithDate
            logDirectory.mkdirs()

            Logger.info("Using $logDirectory as log directory for post install step ${step.id}")

            // The handler lambdas capture this flag, and any handler that throws during
            // preparation sets it to false.
            var preparationSuccessful = true
            activationHandlers.notifyApplication {
                try {
                    it.beforeAdditionalStepStarted(item, stage, step, temp.path, logDirectory.path)
                } catch (e: Exception) {
                    preparationSuccessful = false
                    Logger.error(e, "Failed to prepare for post install steps")
                }
            }

            // The try/finally makes sure afterAdditionalStepFinished is sent and the temp
            // directory removed on every path out: the continue below, normal completion, or a
            // rethrown failure.
            try {
                if (!preparationSuccessful) {
                    Logger.warn("Post install step ${step.id} preparation failed, skipping")
                    continue
                }

                // Commands run one after another. In a step that is not required, a failing
                // command is only logged and the next command still runs.
                for (command in step.commands) {
                    activationHandlers.notifyApplication {
                        try {
                            it.beforeAdditionalStepCommandsStarted(item, stage, step, command, temp.path, logDirectory.path)
                        } catch (e: Exception) {
                            Logger.error(e, "Late failure in ${command.executable} ${command.arguments}")
                        }
                    }
                    try {
                        // The argument list is built with $HOME mapped to the user's home and
                        // $TEMP mapped to this step's temp directory.
                        val arguments = getArguments(command, mapHomeAndTemp(temp.path))

                        // An empty executable means the product itself is launched through the
                        // local application runner, with the command's environment variables.
                        if (command.executable.isEmpty()) {
                            locals
                                .run(item)
                                .start(
                                    arguments,
                                    true,
                                    true,
                                    command.additionalEnvironmentVariables.toMutableMap()
                                )
                        } else {
                            val file = File(command.executable)
                            // A relative path resolves against the application directory, so
                            // bin/tool runs as <applicationDir>/bin/tool, and that directory is
                            // also the working directory.
                            val exe = if (file.isAbsolute) file else item.applicationDir.resolve(file)
                            Processes.executeProcessAndWait(
                                exe,
                                arguments,
                                item.applicationDir,
                                command.additionalEnvironmentVariables.toMutableMap()
                            )
                        }
                    } catch (t: Throwable) {
                        Logger.info("Failed to run post install step ${step.id} ${t.message}")

                        // Rethrowing still runs both finally blocks, so handlers are notified and
                        // the temp directory is removed. The exception then leaves the loop, and
                        // later steps do not run.
                        if (step.required) {
                            throw t
                        }
                    } finally {
                        // Handlers hear that the command finished whether it succeeded or threw.
                        activationHandlers.notifyApplication {
                            try {
                                it.afterAdditionalStepCommandsFinished(item, stage, step, command, temp.path, logDirectory.path)
                            } catch (e: Exception) {
                                Logger.error(e, "Late failure in ${command.executable} ${command.arguments}")
                            }
                        }
                    }
                }
            } finally {
                activationHandlers.notifyApplication {
                    try {
                        it.afterAdditionalStepFinished(item, stage, step, temp.path, logDirectory.path)
                    } catch (e: Exception) {
                        Logger.error(e, "Late failure in post install step ${step.id}")
                    }
                }
                temp.deleteRecursively()
            }
        }
    }

    // Placeholders that step arguments may refer to
    private fun mapHomeAndTemp(tempPath: String): Map<String, String> {
        // The keys are the literal strings $HOME and $TEMP; the home value is the absolute path of
        // StandardPaths.home.
        val home = StandardPaths.home
        return mapOf("\$HOME" to home.absolutePath, "\$TEMP" to tempPath)
    }
}
