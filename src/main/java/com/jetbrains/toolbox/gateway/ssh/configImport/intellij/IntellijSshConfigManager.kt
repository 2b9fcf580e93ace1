/*
 * Builds a live list of SSH configurations imported from installed IntelliJ-based tools, grouped
 * per tool. On each emission of the tool manager's model, installed tools become tool instances,
 * and their configuration directories are resolved and imported; tools without a resolvable
 * directory are dropped. Configurations for the same connection are then collapsed to a single
 * owning tool before grouping. The result is a StateFlow started eagerly in the given scope,
 * beginning as an empty list.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class IntellijSshConfigManager(
  toolManager: ToolManager,
  importer: IntellijSshConfigImporter,
  intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  coroutineScope: CoroutineScope,
) {
  val configurations: StateFlow<List<IntellijImportedConfigurations>> = toolManager.model
    .map { stateMap ->
      stateMap.values
        .filter { it.tool is InstalledTool }
        .mapNotNull { it.toToolInstanceOrNull() }
        .mapNotNull { tool ->
          intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(tool)?.let { configurationDirectoryPath ->
            tool to importer.import(configurationDirectoryPath)
          }
        }
        .let { pairs -> removeDuplicates(pairs) }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

  /**
   * Two configurations count as duplicates when username, host and port match, whatever their
   * other settings.
   */
  private data class ConfigDiscriminator(val user: String, val host: String, val port: Int)

  private fun IntellijImportedConfiguration.toDiscriminator() =
    ConfigDiscriminator(this.sshConfig.username, this.sshConfig.host, this.sshConfig.port)

  private fun removeDuplicates(toolConfigPairs: List<Pair<ToolInstance, List<IntellijImportedConfiguration>>>): List<IntellijImportedConfigurations> {
    // Pairs are folded in list order, so with equal major versions the later tool wins; for
    // example, a duplicate held by major 2023 moves to a later 2024 or 2023 tool, but stays put
    // against 2022 or an unknown version.
    val keptConfigurationInstances = toolConfigPairs.fold(mutableMapOf<ConfigDiscriminator, Pair<ToolInstance, IntellijImportedConfiguration>>()) { acc, (tool, configs) ->
      acc.apply {
        putAll(configs.map { it.toDiscriminator() to it }
          .filter { (discriminator, _) ->
            // An already kept duplicate is replaced only when both major versions are known and the new one is not older
            acc[discriminator]?.let { entryFromMap ->
              val existingToolMajorVersion = entryFromMap.first.tool.majorVersion
              val newToolMajorVersion = tool.tool.majorVersion
              existingToolMajorVersion != null && newToolMajorVersion != null && existingToolMajorVersion <= newToolMajorVersion
            } ?: true
          }.map {
          it.first to (tool to it.second)
        })
      }
    }.values

    // A tool whose every configuration was taken over by another tool produces no entry here.
    return keptConfigurationInstances
      .groupBy { it.first }
      .map { (tool, intellijImportedConfiguration) ->
        IntellijImportedConfigurations(
          tool.tool.toolId,
          "${tool.tool.toolId} ${tool.tool.versionName}",
          intellijImportedConfiguration.map { it.second }
        )
      }
  }
}
