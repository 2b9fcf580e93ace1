/*
 * Builds a runnable stdio server config from a template by filling `${user_config.KEY}`
 * placeholders in the args and env with the user's stored arguments for that key. A templated arg
 * yields one arg per stored value, while an env var uses only the first value. Project-path
 * arguments are joined to projectPath with their suffix, and are dropped when projectPath is null.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig

/**
 * Captures the KEY in `${user_config.KEY}`, up to the first closing brace; only the first match in
 * a string is used.
 */
private val userConfigKeyPattern = Regex("""\$\{user_config\.([^}]+)}""")

internal fun substitute(
  templateConfig: DxtStdioServerConfig,
  userConfig: UserMcpServerConfig.Stdio,
  projectPath: String?,
): McpServerConfig.Stdio {
  val userArguments = userConfig.arguments
  // An arg without a placeholder passes through unchanged. An arg with a placeholder expands per
  // value: "--dir=${user_config.dirs}" with values a and b gives "--dir=a" and "--dir=b". With no
  // stored values the arg disappears.
  val args: List<String> =
    templateConfig.args.flatMap { templateArg ->
      val userKey = templateArg.extractUserKey() ?: return@flatMap listOf(templateArg)

      userArguments[userKey].orEmpty().mapNotNull { argument ->
        when (argument) {
          is UserMcpConfigArgument.Value -> argument.value
          is UserMcpConfigArgument.ProjectPath -> if (projectPath != null) {
            projectPath + argument.suffix
          }
          else {
            return@mapNotNull null
          }
        }
      }.map { templateArg.replaceFirst("\${user_config.$userKey}", it) }
    }
  val env: Map<String, String> = templateConfig.env.mapNotNull { (name, templateValue) ->
    val userKey = templateValue.extractUserKey() ?: return@mapNotNull name to templateValue

    val arguments = userArguments[userKey].orEmpty()
    // An env var whose key has no stored values is left out of the map instead of keeping the raw
    // placeholder.
    if (arguments.isEmpty()) {
      null
    }
    else {
      // only the first value is used for an environment variable
      val argument = arguments.first()

      name to templateValue.replaceFirst("\${user_config.$userKey}", when (argument) {
        is UserMcpConfigArgument.Value -> argument.value
        is UserMcpConfigArgument.ProjectPath -> if (projectPath != null) {
          projectPath + argument.suffix
        }
        else {
          return@mapNotNull null
        }
      })
    }
  }.toMap()
  return McpServerConfig.Stdio(
    command = templateConfig.command,
    args = args,
    env = env,
  )
}

private fun String.extractUserKey(): String? {
  val matchResult = userConfigKeyPattern.find(this)
  return if (matchResult != null) {
    matchResult.groupValues[1]
  }
  else {
    null
  }
}
