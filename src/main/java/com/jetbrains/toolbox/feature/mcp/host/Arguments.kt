package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument

/**
 * Returns the concrete argument value.
 *
 * @param projectPath The project path. May be `null` for global server. If `null`, the [UserMcpConfigArgument.ProjectPathArgument] will not be resolved.
 * @return [ArgumentValueResult.Value] with the concrete argument value, or [ArgumentValueResult.Failure.MissingProjectPath] if the argument is a path argument, and [projectPath] is `null`.
 */
suspend fun UserMcpConfigArgument.argumentValue(projectPath: String?): ArgumentValueResult {
    val value = when (this) {
        is UserMcpConfigArgument.ValueArgument -> value
        is UserMcpConfigArgument.KeychainSecretArgument -> StringSecret.keychainSecretString(secretId)
        is UserMcpConfigArgument.ProjectPathArgument -> {
            // The return leaves the whole function, so the missing path becomes a failure instead
            // of a value.
            value(projectPath) ?: return ArgumentValueResult.Failure.MissingProjectPath
        }
    }
    return ArgumentValueResult.Value(value)
}

/**
 * Returns the working directory value.
 *
 * @param projectPath The project path or `null` if not available.
 * @return The working directory path, or `null` if the argument is a path argument and [projectPath] is `null`.
 * @throws UnsupportedOperationException if the argument is a [UserMcpConfigArgument.KeychainSecretArgument].
 */
fun UserMcpConfigArgument.workingDirectoryValue(projectPath: String?): String? {
    // This `when` is an expression without `else`, so a new argument kind won't compile until it
    // is handled here.
    return when (this) {
        is UserMcpConfigArgument.ValueArgument -> value
        is UserMcpConfigArgument.ProjectPathArgument -> value(projectPath)
        is UserMcpConfigArgument.KeychainSecretArgument -> throw UnsupportedOperationException("Storing working directory in the keychain is not supported")
    }
}

/**
 * Resolves the project path argument to the concrete path.
 * @param projectPath The project path, or `null` if the project is the global.
 * @return The concrete path to the project or `null` if [projectPath] is `null` and the argument could not be replaced to the concrete path.
 */
private fun UserMcpConfigArgument.ProjectPathArgument.value(projectPath: String?): String? {
    // A null path yields null, not the bare suffix.
    if (projectPath == null) {
        return null
    }
    // Plain concatenation with no separator added, so the suffix must carry its own; "/home/p" +
    // "/src" gives "/home/p/src".
    return projectPath + suffix
}
