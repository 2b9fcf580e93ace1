/*
 * Models one extra installation step decoded with kotlinx.serialization: an id, enabled and
 * required flags, progress display settings, commands to run, optional IntelliJ options and
 * environment variables. The step stores its commands unchanged and merges its own environment
 * variables into each one only when getCommands is called. Command arguments are made concrete
 * later by getArguments, using placeholder mappings that the caller supplies.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(val id: String,
                                 val enabled: Boolean = true,
                                 val progress: Progress = Progress(),
                                 val required: Boolean = true,
                                 private val commands: List<Command> = emptyList(),
                                 @SerialName("intellij") override val intellijOptions: IntelliJOptions? = null,
                                 override val additionalEnvironmentVariables: Map<String, String> = emptyMap())
    : WithAdditionalEnvironmentVariables<AdditionalInstallStep> {

    // Each command inherits this step's additional environment variables.
    fun getCommands(): List<Command> {
        // This resolves to Command.plus(Map), where the step's entries are added last, so on a
        // duplicate key the step's value replaces the command's own value.
        return commands.map { it + additionalEnvironmentVariables }
    }

    /**
     * Returns a new step and leaves this one unchanged. An existing key gets the new value. The
     * commands list is copied as is, so the new variable reaches the commands only through
     * getCommands.
     */
    override fun plus(env: Pair<String, String>): AdditionalInstallStep {
        return AdditionalInstallStep(
            id = id,
            enabled = enabled,
            progress = progress,
            required = required,
            commands = commands,
            intellijOptions = intellijOptions,
            additionalEnvironmentVariables = additionalEnvironmentVariables + env
        )
    }

    @Serializable
    data class Progress(val visible: Boolean = false, val message: String = "")

    @Serializable
    data class Command(val executable: String = "",
                       val arguments: List<String> = emptyList(),
                       @SerialName("intellij") override val intellijOptions: IntelliJOptions? = null,
                       override val additionalEnvironmentVariables: Map<String, String> = emptyMap())
        : WithAdditionalEnvironmentVariables<Command> {

        /**
         * Each mapping key is replaced as a plain substring, not a pattern. For example,
         * "$DIR/bin" with {"$DIR" to "/opt"} becomes "/opt/bin".
         */
        fun getArguments(mappings: Map<String, String>): List<String> {
            return arguments.map {
                var newArgument = it
                // Mappings are applied one after another in the map's iteration order, so a later
                // key can also match text that an earlier replacement inserted.
                mappings.forEach { entry ->
                    newArgument = newArgument.replace(entry.key, entry.value)
                }
                newArgument
            }
        }

        override fun plus(env: Pair<String, String>): Command {
            return Command(
                executable = executable,
                arguments = arguments,
                intellijOptions = intellijOptions,
                additionalEnvironmentVariables = additionalEnvironmentVariables + env
            )
        }

        /**
         * Merges a whole map at once. On duplicate keys, entries from env override this command's
         * existing values.
         */
        fun plus(env: Map<String, String>): Command {
            return Command(
                executable = executable,
                arguments = arguments,
                intellijOptions = intellijOptions,
                additionalEnvironmentVariables = additionalEnvironmentVariables + env
            )
        }
    }

    @Serializable
    data class IntelliJOptions(@SerialName("temporary_copy_directories") private val directoriesToCopy: List<DirectoryPath> = emptyList(),
                               @SerialName("temporary_new_directories") private val directoriesToCreate: List<DirectoryPath> = emptyList(),
                               @SerialName("additional_vmoptions_content") val additionalVmoptionsContent: String = "",
                               @SerialName("vmoptions_environment_variable") val vmoptionsEnvironmentVariable: String = "") {

        /**
         * Recomputed on every access, returning the name of each DirectoryPath in its original
         * order.
         */
        val dirsToCopy: List<String>
            get() = directoriesToCopy.map { it.name }
        val dirsToCreate: List<String>
            get() = directoriesToCreate.map { it.name }
    }

    @Serializable
    data class DirectoryPath(val name: String)
}
