/*
 * Adds SSH keys to an agent and returns the given path strings of keys that are still not loaded.
 * For each key not already in the agent, before-listeners run first and may cancel through a
 * shared context. Only then is the agent asked to add the key, and after-listeners see every
 * outcome, cancellation included.
 */
package com.jetbrains.toolbox.openssh

import okio.Path
import okio.Path.Companion.toPath

class SshAddService(
    private val sshAgentInterface: SshAgentInterface,
    private val beforeSshAddListeners: List<BeforeSshAddListener>,
    private val afterSshAddListeners: List<AfterSshAddListener>
) {

    suspend fun addKeysToAgent(keyPaths: List<String>) =
        keyPaths
            .map { it.toPath() to it }
            .filter { (path, displayName) ->
                !(sshAgentInterface.isInAgent(path) || addKeyToAgent(displayName, path))
            }
            .map { it.second }

    private suspend fun addKeyToAgent(displayName: String, path: Path): Boolean {
        var shouldAdd = true
        val keyName = displayName
        // Listeners may cancel the addition through this context
        val context = object : SshAddContext {
            override val displayName: String = keyName

            override fun cancel() {
                shouldAdd = false
            }
        }

        beforeSshAddListeners.forEach {
            it.beforeSshAdd(context)
        }

        // shouldAdd is read only after every before-listener has run.
        val result = if (!shouldAdd) {
            SshAddResult.CancelledByUser
        } else {
            sshAgentInterface.addToAgent(context, path)
        }

        afterSshAddListeners.forEach {
            it.afterSshAdd(context, result)
        }

        return when (result) {
            SshAddResult.Success -> true
            is SshAddResult.Failure -> false
            SshAddResult.CancelledByUser -> false
        }
    }

}
