package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * Imports every concrete alias of the `Host` lines in the OpenSSH config at configPath; patterns
 * (`*`, `?`, negated `!`) name no single host and are skipped. ssh resolves the rest of each
 * entry itself, so only the alias is kept. A missing file imports nothing.
 */
class OpenSshImportedConfigsProviderImpl(
  private val configPath: String,
  private val fileSystem: FileSystem,
) : ImportedSshConfigProvider {
  override suspend fun getImportedSshConfigs(): List<ImportedSshConfigs> = withContext(Dispatchers.IO) {
    val path = configPath.toPath()
    if (!fileSystem.exists(path)) return@withContext emptyList()
    val aliases = fileSystem.read(path) { generateSequence { readUtf8Line() }.toList() }
      .map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .map { it.split(Regex("""\s*=\s*|\s+"""), limit = 2) }
      .filter { it.size == 2 && it[0].equals("Host", ignoreCase = true) }
      .flatMap { it[1].split(Regex("""\s+""")) }
      .map { it.removeSurrounding("\"") }
      .filter { it.isNotEmpty() && !it.startsWith("!") && !it.contains('*') && !it.contains('?') }
      .distinct()
    listOf(ImportedSshConfigs(configPath, configPath, aliases.map { ImportedSshConfig(it, it, OpenSshImportedSshConnectionInfo(it), emptyList()) }))
  }
}
