/*
 * Serializable plugin settings holding a mutable list of remote endpoints, empty by default.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.Serializable

@Serializable
data class SshPluginSettingsStore(val remotes: MutableList<Endpoint> = mutableListOf())
