/*
 * Groups imported SSH configs under one source, whose text fills the autocompletion provider's
 * name.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport

data class ImportedSshConfigs(
    val source: String,
    val sourceLabel: String,
    val configs: List<ImportedSshConfig>
) {
    override fun toString(): String =
        "ImportedSshConfigs(source='$source', sourceLabel='$sourceLabel', configs=$configs)"
}
