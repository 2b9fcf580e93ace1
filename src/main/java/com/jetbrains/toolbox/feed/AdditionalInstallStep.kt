/*
 * Describes a serializable extra install step, whose commands are handed out with the step's
 * environment variables added to each one.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(
    val id: String,
    private val enabled: Boolean = true,
    private val progress: Progress = Progress(),
    val required: Boolean = true,
    private val commands: List<Command> = emptyList(),
    @SerialName("intellij")
    val intellijOptions: IntelliJOptions? = null,
    val additionalEnvironmentVariables: Map<String, String> = emptyMap()
) {
    /**
     * Map plus keeps right-hand values on key clashes, so the step's variable wins: a command A=1
     * under a step A=2 gets A=2.
     */
    fun getCommands(): List<Command> {
        return commands.map { command ->
            // merge the step's environment variables over the command's own ones
            command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + additionalEnvironmentVariables)
        }
    }
}
