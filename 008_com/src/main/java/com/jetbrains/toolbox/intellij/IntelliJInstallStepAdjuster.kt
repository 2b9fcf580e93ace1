/*
 * Prepares IntelliJ install steps and commands before they run by pointing them at a temporary
 * vmoptions file and editing that file. The temporary file is copied from the tool's own vmoptions
 * when that file exists. withVmoptionsPath drives one flow for both an AdditionalInstallStep and a
 * Command: it reads and adds environment variables through the wrapper interface, then flush
 * returns the rebuilt object. cleanupInstallStep then writes the step's idea.log to the debug log.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.IntelliJOptions
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptionsStrings
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.toPath
import org.tinylog.kotlin.Logger

class IntelliJInstallStepAdjuster(
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem
) : InstallStepAdjuster {

    /**
     * The variable name is IDEA64_VM_OPTIONS on Windows and IDEA_VM_OPTIONS elsewhere.
     */
    private val env_idea_vmoptions_file = "IDEA${if (OS.isWindows()) "64" else ""}_VM_OPTIONS"

    @JvmInline
    value class AdditionalInstallStepEnv(private val step: AdditionalInstallStep) :
        EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {
        override val additionalEnvironmentVariables: Map<String, String>
            get() = step.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String?
            get() = step.intellijOptions?.vmoptionsEnvironmentVariable

        override fun plus(env: Pair<String, String>) =
            AdditionalInstallStepEnv(step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env))

        override fun flush(): AdditionalInstallStep = step
    }

    @JvmInline
    value class CommandEnv(private val command: Command) :
        EnvPropertiesAccessWrapper<Command, CommandEnv> {
        override val additionalEnvironmentVariables: Map<String, String>
            get() = command.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String?
            get() = command.intellijOptions?.vmoptionsEnvironmentVariable

        override fun plus(env: Pair<String, String>) =
            CommandEnv(command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + env))

        override fun flush(): Command = command
    }

    /**
     * The self-type lets plus return the concrete wrapper. Each plus builds a copy, so callers
     * must reassign the result and call flush to get the edited step or command.
     */
    interface EnvPropertiesAccessWrapper<Wrapped, This : EnvPropertiesAccessWrapper<Wrapped, This>> {
        val additionalEnvironmentVariables: Map<String, String>
        val vmoptionsEnvironmentVariable: String?

        operator fun plus(env: Pair<String, String>): This
        fun flush(): Wrapped
    }

    override suspend fun adjustInstallStep(
        step: AdditionalInstallStep,
        toolInstance: ToolInstance,
        tempDir: Path,
        logsDir: Path
    ): AdditionalInstallStep {
        val intellij = step.intellijOptions
        // This runs even when intellijOptions is null, so every step gets the vmoptions variable.
        // Only the file editing below depends on the options.
        val (result, vmoptionsPath) = AdditionalInstallStepEnv(step).withVmoptionsPath(
            fileSystem,
            tempDir,
            toolInstance.vmoptionsPath
        )
        if (intellij != null) {
            // The log path points at logsDir so that cleanupInstallStep finds idea.log there.
            // Options starting with -agentlib are removed last, so they are dropped even when the
            // additional content adds them.
            vmOptionsManager.edit(vmoptionsPath) {
                setSystemProperty("idea.log.path", logsDir.toString())
                if (intellij.additionalVmoptionsContent.isNotEmpty()) {
                    applyVmOptionsStrings(LegacyVmOptionsEditor.fromString(intellij.additionalVmoptionsContent).options)
                }
                removeOptionsByPrefix("-agentlib")
            }
        }

        return result
    }

    override suspend fun adjustInstallStepCommand(
        command: Command,
        toolInstance: ToolInstance,
        tempDir: Path
    ): Command? {
        val edittedVmoptionsContent = command.intellijOptions?.additionalVmoptionsContent.orEmpty()
        // A command without additional vmoptions content is returned unchanged, with no temporary
        // file and no added variables.
        return if (edittedVmoptionsContent.isNotEmpty()) {
            val (result, vmoptionsPath) = CommandEnv(command).withVmoptionsPath(
                fileSystem,
                tempDir,
                toolInstance.vmoptionsPath,
            )

            vmOptionsManager.edit(vmoptionsPath) {
                applyVmOptionsStrings(LegacyVmOptionsEditor.fromString(edittedVmoptionsContent).options)
                removeOptionsByPrefix("-agentlib")
            }
            result
        } else {
            command
        }
    }

    /**
     * Prints each trimmed line prefixed with the step id. When the file is missing, only the two
     * info markers are logged.
     */
    override fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path) {
        val logFile = logsDir / "idea.log"
        Logger.info("${logFile.name} contents (logged in the debug level):")
        if (fileSystem.exists(logFile)) {
            val stepName = step.id
            fileSystem.source(logFile).buffer().use { source ->
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    Logger.debug("$stepName ${logFile.name}: ${line.trim()}")
                }
            }
        }
        Logger.info("${logFile.name} end contents")
    }

    private fun <Wrapped, Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>> Wrapper.withVmoptionsPath(
        fileSystem: FileSystem,
        tempDir: Path,
        channelVmOptionsPath: Path?
    ): Pair<Wrapped, Path> {
        var wrapper = this
        // When the step already sets the IDEA vmoptions variable, that path is returned as-is.
        // Nothing is copied or added, so later edits change that file directly.
        wrapper.additionalEnvironmentVariables[env_idea_vmoptions_file]?.let { existingValue ->
            return wrapper.flush() to existingValue.toPath()
        }

        val tempVmoptionsPath = tempDir / generateVmOptionsName("temp")
        // With no readable channel file, nothing is created here, and the returned path may not
        // exist yet.
        if (channelVmOptionsPath != null && fileSystem.exists(channelVmOptionsPath)) {
            fileSystem.copy(channelVmOptionsPath, tempVmoptionsPath)
        }
        // The step's own variable, if it names one, gets the same temporary path as the IDEA
        // variable.
        wrapper.vmoptionsEnvironmentVariable?.let {
            wrapper += it to tempVmoptionsPath.toString()
        }
        wrapper += env_idea_vmoptions_file to tempVmoptionsPath.toString()

        return wrapper.flush() to tempVmoptionsPath
    }
}
