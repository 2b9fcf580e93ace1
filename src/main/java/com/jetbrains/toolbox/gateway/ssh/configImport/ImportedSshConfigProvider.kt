/*
 * Loads groups of imported SSH configs as a suspend call.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport

interface ImportedSshConfigProvider {
    suspend fun getImportedSshConfigs(): List<ImportedSshConfigs>
}
