package com.jetbrains.toolbox.gateway.ssh.configImport

/**
 * Gives the provider that imports the hosts of the OpenSSH config file at configPath.
 */
fun interface OpenSshImportedConfigsProviderFactory {
    fun create(configPath: String): ImportedSshConfigProvider
}
