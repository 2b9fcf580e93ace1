/*
 * Models the actions that arrive as encoded install commands. Each subclass's companion holds a
 * coder with a short command id and a decode function that builds that subclass from a
 * string-keyed map. InstallCommands compares each command's "c" entry against these ids to choose
 * the coder. needsSignatureCheck defaults to true, but every subclass here overrides it to false.
 */
package com.jetbrains.toolbox.installCommands

import java.net.URI
import java.net.URL

sealed class InstallCommand {
    /**
     * Indicate that this commands requires signatures validation before state change in Toolbox shall be performed.
     */
    open val needsSignatureCheck: Boolean = true

    data class JoinTbe(val machineConfigUrl: URL) : InstallCommand() {
        override val needsSignatureCheck: Boolean = false

        companion object {
            /**
             * The coder is internal, so only code in this module can reach it. InstallCommands
             * lists it alongside the other coders.
             */
            internal val coder: InstallCommandCoder<JoinTbe> = object : InstallCommandCoder<JoinTbe> {
                private val machineConfigUrlKey = "mc"
                override val commandId = "jt"
                override fun decode(command: Map<String, Any?>): JoinTbe {
                    // The cast here is non-nullable. A missing or non-string "mc" entry therefore
                    // makes the cast itself throw, rather than reaching error() as in the other
                    // coders.
                    return JoinTbe(URI(command[machineConfigUrlKey] as String).toURL())
                }
            }
        }
    }

    data class JoinCwmInTbe(val machineConfigUrl: URL, val sessionId: String) : InstallCommand() {
        override val needsSignatureCheck: Boolean = false

        companion object {
            internal val coder: InstallCommandCoder<JoinCwmInTbe> = object : InstallCommandCoder<JoinCwmInTbe> {
                private val machineConfigUrlKey = "mc"
                private val sessionIdKey = "sid"
                override val commandId = "jcit"
                override fun decode(command: Map<String, Any?>): JoinCwmInTbe {
                    // The nullable cast sends a missing key to error() with a message. A value of
                    // another type still throws a cast exception.
                    val machineConfig = command[machineConfigUrlKey] as String? ?: error("failed to parse machine config url")
                    val sessionId = command[sessionIdKey] as String? ?: error("failed to parse session ID")
                    return JoinCwmInTbe(
                        URI(machineConfig).toURL(),
                        sessionId,
                    )
                }
            }
        }
    }

    /**
     * The session address is kept as a URI and not converted to a URL. As a result, decoding never
     * needs the scheme to have a URL handler.
     */
    data class JoinPublicCwm(val sessionURL: URI) : InstallCommand() {
        override val needsSignatureCheck: Boolean = false

        companion object {
            internal val coder: InstallCommandCoder<JoinPublicCwm> = object : InstallCommandCoder<JoinPublicCwm> {
                override val commandId = "jpc"
                private val sessionUrlKey = "surl"
                override fun decode(command: Map<String, Any?>): JoinPublicCwm {
                    return JoinPublicCwm(
                        URI(command[sessionUrlKey] as String? ?: error("failed to parse session url")),
                    )
                }
            }
        }
    }

    data class DownloadToolsCommand(private val tools: List<ToolInstallDescriptor>) : InstallCommand() {
        override val needsSignatureCheck: Boolean = false

        companion object {
            internal val coder: InstallCommandCoder<DownloadToolsCommand> = object : InstallCommandCoder<DownloadToolsCommand> {
                private val toolsKey = "t"
                override val commandId = "dt"
                override fun decode(command: Map<String, Any?>): DownloadToolsCommand {
                    return DownloadToolsCommand(
                        (command[toolsKey] as List<*>? ?: error("failed to parse session url")).map {
                            @Suppress("UNCHECKED_CAST")
                            ToolInstallDescriptor.fromMap((it as Map<String, Any>))
                        },
                    )
                }
            }
        }
    }

    /**
     * The empty companion gives code a place to declare extensions on InstallCommand.Companion.
     */
    companion object
}
