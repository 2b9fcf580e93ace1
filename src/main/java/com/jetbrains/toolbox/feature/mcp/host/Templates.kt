package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.feature.mcp.client.McpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig

/**
 * Matches "${user_config.KEY}" and captures KEY.
 */
private val userConfigKeyPattern = Regex("""\$\{user_config\.([^}]+)}""")

private fun String.userConfigKey(): String? = userConfigKeyPattern.find(this)?.groupValues?.get(1)

/**
 * The command of a stdio template with the user's values in place of its "${user_config.KEY}"
 * placeholders: an argument placeholder gives one argument per value the user set for KEY (none
 * when there is none), an environment variable takes the first value and is left out without one.
 */
fun DxtStdioServerConfig.substituteTemplate(config: UserMcpServerConfig.StdioTemplateConfig): UserMcpServerConfig.StdioConfig {
  val userArguments = config.arguments
  val args = args.flatMap { templateArg ->
    val key = templateArg.userConfigKey() ?: return@flatMap listOf(UserMcpConfigArgument.ValueArgument(templateArg))
    userArguments[key].orEmpty()
  }
  val env = env.mapNotNull { (name, templateValue) ->
    val key = templateValue.userConfigKey() ?: return@mapNotNull name to UserMcpConfigArgument.ValueArgument(templateValue)
    userArguments[key]?.firstOrNull()?.let { name to it }
  }.toMap()
  return UserMcpServerConfig.StdioConfig(
    workingDirectory = config.workingDirectory,
    command = command,
    args = args,
    env = env,
  )
}

/**
 * A remote template's server, as the user's config of it names it.
 */
fun McpServerTemplateConfig.Remote.substituteTemplate(config: UserMcpServerConfig.RemoteTemplateConfig): UserMcpServerConfig.RemoteConfig =
  UserMcpServerConfig.RemoteConfig(url = url, transport = transport)

/**
 * The command to start for a host of [projectPath] (null for a host without a project): each
 * argument and variable gets its concrete value; those that are paths in the project are left out
 * when there is no project.
 */
suspend fun UserMcpServerConfig.StdioConfig.resolve(projectPath: String?): McpServerConfig.Stdio {
  val args = args.mapNotNull { argument ->
    when (val result = argument.argumentValue(projectPath)) {
      is ArgumentValueResult.Value -> result.value
      is ArgumentValueResult.Failure -> null
    }
  }
  val env = env.mapNotNull { (name, argument) ->
    when (val result = argument.argumentValue(projectPath)) {
      is ArgumentValueResult.Value -> name to result.value
      is ArgumentValueResult.Failure -> null
    }
  }.toMap()
  return McpServerConfig.Stdio(
    workingDirectory = workingDirectory?.workingDirectoryValue(projectPath),
    command = command,
    args = args,
    env = env,
  )
}
