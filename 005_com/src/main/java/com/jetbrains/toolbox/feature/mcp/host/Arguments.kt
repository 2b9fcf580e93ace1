/*
 * Turns a configured MCP argument into the string the host passes on, either as a command argument
 * wrapped in a result or as a working directory. Plain values pass through unchanged, project-path
 * arguments add their suffix to the given path, and keychain arguments read a stored secret, which
 * is why argument lookup suspends.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.platform.keychain.StringSecret as UuidStringSecret
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument

suspend fun UserMcpConfigArgument.argumentValue(projectPath: String?): ArgumentValueResult =
    ArgumentValueResult.Value(
        when (this) {
            is UserMcpConfigArgument.ValueArgument -> value
            is UserMcpConfigArgument.ProjectPathArgument -> {
                // A null project path exits the whole function with MissingProjectPath instead of
                // wrapping null in Value.
                value(projectPath) ?: return ArgumentValueResult.Failure.MissingProjectPath
            }
            is UserMcpConfigArgument.KeychainSecretArgument -> {
                UuidStringSecret.keychainSecretString(secretId)
            }
        }
    )

fun UserMcpConfigArgument.workingDirectoryValue(projectPath: String?): String? = when (this) {
    is UserMcpConfigArgument.ValueArgument -> value
    is UserMcpConfigArgument.ProjectPathArgument -> value(projectPath)
    is UserMcpConfigArgument.KeychainSecretArgument -> {
        throw UnsupportedOperationException("Storing working directory in the keychain is not supported")
    }
}

// Appends the configured suffix to the project path, or null when there is no project path.
private fun UserMcpConfigArgument.ProjectPathArgument.value(projectPath: String?): String? =
    projectPath?.plus(suffix)
