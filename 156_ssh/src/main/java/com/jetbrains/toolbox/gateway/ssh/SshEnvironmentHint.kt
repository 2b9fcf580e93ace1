/*
 * Presents one imported SSH config entry as an environment hint, taking its display fields from
 * the entry and from the config set it came from. Accepting creates an environment for the entry's
 * endpoint and, when that succeeds, registers the IDE paths of its recent projects for the new
 * environment. Rejecting records the hint id in the provider's rejected-hints cache.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ProjectStub
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName

class SshEnvironmentHint(
    private val hintId: String,
    private val config: ImportedSshConfig,
    configs: ImportedSshConfigs,
    private val provider: SshRemoteProvider
): EnvironmentHint {
    override val id: String = hintId
    /**
     * Entries without an alias get a name derived from their connection info.
     */
    override val name: String = config.alias ?: config.sshConnectionInfo.defaultPresentableName()
    override val description: String = "From ${configs.source}"
    override val projectStubs: List<ProjectStub> = config.recentProjects
    /**
     * The environment id is derived from the username, host and port of the connection info.
     */
    override val environmentId: String? = SshRemoteEnvironment.toUsernameHostPortString(config.sshConnectionInfo)
    override val source: String = configs.sourceLabel

    override fun accept() {
        val endpoint = config.sshConnectionInfo.toEndpoint(config.alias)

        provider.createEnvironment(
            onStart = {},
            endpoint = endpoint,
            onEnd = { environmentId, error: EnvironmentError? ->
                if(error == null) {
                    // Paths are registered only when creation reported no error, and recent
                    // projects without an IDE path are dropped.
                    provider.idePathService.registerIdePaths(environmentId, config.recentProjects.mapNotNull {
                        it.idePath
                    })
                }},
            singleInputValue = null,
            withValidation = false
        )
    }

    override fun reject() {
        provider.rejectedHintsCache.reject(hintId)
    }
}
