package com.jetbrains.toolbox.installCommands

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A collection of commands that are passed in an encoded way to the Toolbox App when it is launched.
 * They can be used to request actions like joining sessions or downloading tools.
 */
@OptIn(ExperimentalEncodingApi::class)
data class InstallCommands(private val version: Int, val commands: List<InstallCommand>) {
    companion object {
        private val commandCoders = listOf(
            InstallCommand.JoinTbe.coder,
            InstallCommand.JoinCwmInTbe.coder,
            InstallCommand.JoinPublicCwm.coder,
            InstallCommand.DownloadToolsCommand.coder,
        )

        /**
         * Decodes the [encodedCommands] (which should be base64 encoded) into [InstallCommands].
         * The [jsonDecoder] should parse the decoded content of the [encodedCommands], which should be valid JSON, into a map.
         */
        fun decode(encodedCommands: String, jsonDecoder: (ByteArray) -> Map<String, Any?>): InstallCommands {
            // Uses the standard Base64 alphabet. Malformed input throws before the JSON decoder
            // runs.
            val bytesContent = Base64.decode(encodedCommands)
            val commandsJson = jsonDecoder(bytesContent)
            return fromMap(commandsJson)
        }

        fun fromMap(map: Map<String, Any?>): InstallCommands {
            val version = map["v"]
            // This compares boxed values, so only an Int 1 passes. A decoder that yields 1 as Long
            // or Double is rejected. Passing this check also guarantees the Int cast below.
            if (version != 1) {
                error("version $version is not supported in install commands")
            }
            val commandsRaw = map["cs"] as? List<*> ?: error("cannot find commands from map")
            val commands = commandsRaw.map { command ->
                if (command !is Map<*, *>) {
                    error("cannot find commands from map")
                }
                @Suppress("UNCHECKED_CAST")
                command as Map<String, Any?>
                val commandId = command["c"] ?: error("failed to find command id from map")
                // The first coder whose id equals the "c" value wins, so ids must be unique. A
                // non-String id never matches, and one unknown command fails the whole decode.
                commandCoders.firstOrNull { commandId == it.commandId }?.decode(command) ?: error("cannot find command coder for command $commandId")
            }
            return InstallCommands(version as Int, commands)
        }
    }
}
