/*
 * Turns an SSH command-line style connection string into an Endpoint. The parser splits the string
 * into host, user, port and option flags. handleSuccess merges these into one Endpoint and also
 * reports the option keys that are not in SupportedSshOptions. Paths given with -i and -F are
 * expanded against the user's home directory. A parser failure becomes a Failure that carries the
 * parser's reason.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser

import java.nio.file.Paths

import kotlin.text.Regex

import org.tinylog.kotlin.Logger

object EndpointFactory {
    fun create(str: String): EndpointCreationResult = when (val result = SshConnectionStringParser.parse(str)) {
        is ParsingResult.Success -> handleSuccess(str, result)
        is ParsingResult.Failure -> EndpointCreationResult.Failure("Parsing failure: ${result.reason}")
    }

    private fun handleSuccess(
        originalString: String,
        result: ParsingResult.Success,
    ): EndpointCreationResult {
        val portFromTarget = result.port
        val portFromOption = getPortOption(result.options)
        // A port in the target wins over -p. For example, target port 22 with -p 2222 gives 22 and
        // logs a warning.
        val port = when {
            portFromTarget != null && portFromOption != null -> {
                Logger.warn(
                    "Port is specified both in -p option and connection target. " +
                            "Defaulting to the connection target"
                )
                portFromTarget
            }

            portFromTarget != null -> {
                portFromTarget
            }

            portFromOption != null -> {
                portFromOption
            }

            else -> {
                // Zero means neither source gave a usable port, which includes a -p value that
                // failed to parse.
                0
            }
        }

        val endpoint = Endpoint(
            host = result.host,
            port = port,
            user = result.user,
            usePrivateKeys = true,
            privateKeyPaths = getPrivateKeyPath(result.options)?.let { mutableListOf(it) },
            sshConfigPath = getSshConfigPath(result.options),
            originalConnectionString = originalString
        )

        // Option keys outside SupportedSshOptions are returned with the success instead of failing
        // it, so callers can report them.
        val ignoredOptions = result.options.keys.filterNot { SupportedSshOptions.options.contains(it) }
        return EndpointCreationResult.Success(endpoint, ignoredOptions)
    }

    private fun getPrivateKeyPath(options: Map<String, String>) =
        options["-i"]?.let { path -> resolvePath(path) }

    private fun getSshConfigPath(options: Map<String, String>) =
        options["-F"]?.let { path -> resolvePath(path) }

    /**
     * A non-numeric -p value is logged and treated as absent.
     */
    private fun getPortOption(options: Map<String, String>): Int? {
        val portStr = options["-p"]
        if (portStr != null) {
            val parsedPort = portStr.toIntOrNull()
            if (parsedPort != null) {
                return parsedPort
            } else {
                Logger.warn("Failed to convert -p value: \"${portStr}\" to number")
            }
        }

        return null
    }

    /**
     * A leading ~ is replaced with the home directory, and other relative paths resolve under
     * ~/.ssh. With home /home/u, ~/k/id gives /home/u/k/id and id_rsa gives /home/u/.ssh/id_rsa.
     */
    private fun resolvePath(rawPath: String): String =
        if (rawPath.startsWith("~")) {
            Paths.get(
                "^~".toRegex()
                    .replaceFirst(
                        rawPath,
                        Regex.escapeReplacement(System.getProperty("user.home"))
                    )
            ).toString()
        } else {
            val path = Paths.get(rawPath)

            if (path.isAbsolute) {
                path.toString()
            } else {
                Paths.get(System.getProperty("user.home"))
                    .resolve(".ssh")
                    .resolve(path)
                    .toString()
            }
        }
}
