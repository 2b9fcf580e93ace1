package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs

/**
 * The SSH configurations of the installed IntelliJ-based IDEs, one group an IDE. The IDEs' SSH configurations name
 * no projects, so no imported entry has recent projects.
 */
class IntellijSshConfigProviderImpl(private val intellijSshConfigManager: IntellijSshConfigManager) : ImportedSshConfigProvider {
  override suspend fun getImportedSshConfigs(): List<ImportedSshConfigs> =
    intellijSshConfigManager.configurations.value.map { tool ->
      ImportedSshConfigs(
        source = tool.displayName,
        sourceLabel = tool.displayName,
        configs = tool.configurations.map { ImportedSshConfig(it.id, it.alias, it.sshConfig, emptyList()) },
      )
    }
}
