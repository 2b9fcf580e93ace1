/*
 * Adjusts IntelliJ install steps and commands by editing a vmoptions file that the launched
 * process will read. Both adjust methods first resolve that file through withVmoptionsPath, which
 * either reuses a path already set in the environment or writes a temp copy of the channel's
 * options and adds environment variables pointing at it. They then apply extra options built from
 * the mappings and strip -agentlib options. The two value-class wrappers let that single helper
 * update either an AdditionalInstallStep or a Command through copy. cleanupInstallStep later
 * echoes the idea.log written into logsDir.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptionsStrings
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

@Suppress("CdsMappingAdjustments")
internal class IntelliJInstallStepAdjuster(
    private val vmOptionsManager: VmOptionsManager, private val fileSystem: FileSystem
) : InstallStepAdjuster {

    /**
     * The variable name is IDEA64_VM_OPTIONS on Windows and IDEA_VM_OPTIONS elsewhere.
     */
    private val env_idea_vmoptions_file = "IDEA${if (OS.isWindows()) "64" else ""}_VM_OPTIONS"
    override suspend fun adjustInstallStep(
        step: AdditionalInstallStep, toolInstance: ToolInstance, tempDir: Path, logsDir: Path, mappings: Map<String, String>
    ): AdditionalInstallStep {

        // A step without intellijOptions is returned as is, and no file is touched.
        val intellijOptions = step.intellijOptions ?: return step
        // This runs before the edit, so the returned step already carries the environment
        // variables that point at the file being edited.
        val (newStep, vmoptionsFile) = AdditionalInstallStepEnv(step).withVmoptionsPath(fileSystem, tempDir, toolInstance.vmoptionsPath)
        vmOptionsManager.edit(vmoptionsFile) {
            // Sends IntelliJ's logs to logsDir, where cleanupInstallStep later reads idea.log.
            setSystemProperty("idea.log.path", logsDir.toString())

            @Suppress("HttpUrlsUsage")
            val cdsMappingsFileLocation = intellijOptions.additionalVmoptionsContent(mappings)
            // Empty content adds nothing; otherwise each non-blank line becomes one option.
            if (cdsMappingsFileLocation.isNotEmpty()) {
                applyVmOptionsStrings(cdsMappingsFileLocation.getOptions())
            }
            // Runs after the extra options are applied, so -agentlib entries coming from them or
            // from the seeded channel options are removed too.
            removeOptionsByPrefix("-agentlib")
        }

        return newStep
    }

    override suspend fun adjustInstallStepCommand(command: Command, toolInstance: ToolInstance, tempDir: Path, mappings: Map<String, String>): Command {
        val intellijOptions = command.intellijOptions ?: return command

        @Suppress("HttpUrlsUsage")
        val vmoptionsContent = intellijOptions.additionalVmoptionsContent(mappings) ?: return command

        val (newCommand, vmoptionsFile) = CommandEnv(command).withVmoptionsPath(fileSystem, tempDir, toolInstance.vmoptionsPath)
        vmOptionsManager.edit(vmoptionsFile) {
            if (vmoptionsContent.isNotEmpty()) {
                applyVmOptionsStrings(vmoptionsContent.getOptions())
            }
            removeOptionsByPrefix("-agentlib")
        }

        return newCommand
    }

    /**
     * For example, "  -Xmx2g\n\n -Dfoo=1 " yields ["-Xmx2g", "-Dfoo=1"].
     */
    private fun String.getOptions(): List<String> {
        return this.lines().filter { it.isNotBlank() }.map { it.trim() }
    }

    /**
     * Copies idea.log line by line into the debug log, each line prefixed with the step id. The
     * two info markers are logged even when the file does not exist.
     */
    override fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path) {
        val ijLog = logsDir.resolve("idea.log")
        Logger.info("${ijLog.name} contents (logged in the debug level):")
        if (fileSystem.exists(ijLog)) {
            val stepName = step.id
            fileSystem.read(ijLog) {
                while (true) {
                    val line = readUtf8Line() ?: break
                    Logger.debug("$stepName idea.log: ${line.trim()}")
                }
            }
        }
        Logger.info("${ijLog.name} end contents")
    }

    // Uses the vmoptions file already given in the environment; otherwise writes a temp file
    // seeded from the channel's vmoptions and points the environment variables at it.
    private suspend fun <Wrapped, Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper>> Wrapper.withVmoptionsPath(
        fileSystem: FileSystem, tempDir: Path, channelVmOptionsPath: Path?
    ): Pair<Wrapped, Path> {
        val vmOptionsFileName = additionalEnvironmentVariables[env_idea_vmoptions_file]

        // When the variable is already set, that file is edited in place and the wrapped object
        // comes back without new variables.
        if (vmOptionsFileName != null) {
            return flush() to vmOptionsFileName.toPath()
        }
        val newVmOptionsFileName = tempDir.resolve(generateVmOptionsName("temp"))

        // Without an existing channel file nothing is copied, so the caller's edit starts from
        // whatever the new temp path holds.
        if (channelVmOptionsPath != null && fileSystem.exists(channelVmOptionsPath)) {
            val provider = vmOptionsManager.createProvider(channelVmOptionsPath)
            vmOptionsManager.edit(newVmOptionsFileName) {
                applyVmOptions(provider.options)
            }
        }
        var res = this
        val vmoptionsEnvironmentVariable = vmoptionsEnvironmentVariable
        // A product-specific variable named in the options is set as well, to the same temp path
        // as the IDEA variable.
        if (vmoptionsEnvironmentVariable != null) {
            res = res + (vmoptionsEnvironmentVariable to newVmOptionsFileName.toString())
        }
        res = res + (env_idea_vmoptions_file to newVmOptionsFileName.toString())
        return res.flush() to newVmOptionsFileName
    }


    /**
     * The wrapper type refers to itself, so plus returns the concrete wrapper and flush yields the
     * wrapped step or command.
     */
    interface EnvPropertiesAccessWrapper<Wrapped, This : EnvPropertiesAccessWrapper<Wrapped, This>> {
        val additionalEnvironmentVariables: Map<String, String?>
        val vmoptionsEnvironmentVariable: String?
        operator fun plus(env: Pair<String, String>): This
        fun flush(): Wrapped
    }


    @JvmInline
    value class AdditionalInstallStepEnv(private val step: AdditionalInstallStep) : EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {
        override val additionalEnvironmentVariables: Map<String, String?>
            get() = step.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String?
            get() = step.intellijOptions?.vmoptionsEnvironmentVariable

        /**
         * Each plus copies the step with one more variable. Because map + replaces existing keys,
         * a variable that is already present gets the new value.
         */
        override operator fun plus(env: Pair<String, String>): AdditionalInstallStepEnv = AdditionalInstallStepEnv(step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env))
        override fun flush(): AdditionalInstallStep {
            return step
        }

    }

    @JvmInline
    value class CommandEnv(private val command: Command) : EnvPropertiesAccessWrapper<Command, CommandEnv> {
        override val additionalEnvironmentVariables: Map<String, String?>
            get() = command.additionalEnvironmentVariables
        override val vmoptionsEnvironmentVariable: String?
            get() = command.intellijOptions?.vmoptionsEnvironmentVariable

        /**
         * Works the same way as the step wrapper, but copies the command instead.
         */
        override fun plus(env: Pair<String, String>): CommandEnv = CommandEnv(command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + env))
        override fun flush(): Command {
            return command
        }

    }
}
