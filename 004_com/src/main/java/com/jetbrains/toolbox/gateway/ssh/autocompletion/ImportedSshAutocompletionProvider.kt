/*
 * Turns each imported SSH config into an autocompletion entry keyed by its connection's default
 * presentable name. Creating an entry registers that config's recent-project IDE paths under the
 * new key.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import com.jetbrains.toolbox.i18n.trl

class ImportedSshAutocompletionProvider(
    private val configs: ImportedSshConfigs,
    private val idePathsService: IdePathsService
) : SshAutocompletionProvider {

    override val name: LocalizableString = trl("From {{configs}}", "configs" to configs.source)

    /**
     * Imported entries cannot be removed here, so delete does nothing.
     */
    override fun canDelete(): Boolean = false

    override fun delete(key: String) {}

    /**
     * The map is rebuilt on every read, and when two configs share a presentable name, associate
     * keeps the later one.
     */
    override val autocompletions: Map<String, AutocompletionData>
        get() = configs.configs.associate { config ->
            config.sshConnectionInfo.defaultPresentableName() to AutocompletionData(
                sshConnectionInfo = config.sshConnectionInfo,
                onCreate = { key -> idePathsService.registerIdePaths(key, config.recentProjects.mapNotNull { it.idePath }) }
            )
        }
}
