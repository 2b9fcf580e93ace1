/*
 * Adds an SSH environment for an endpoint unless an environment with the same id already exists.
 * onStarted runs first, and onFinished then always receives an environment id along with an error,
 * or null on success. Reports of the duplicate or the addition are launched in the plugin scope
 * after onFinished.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.gateway.error.DuplicateEnvironmentError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.coroutines.launch

suspend fun SshRemoteProvider.runCreateEnvironment(
    onStarted: () -> Unit,
    endpoint: Endpoint,
    onFinished: (environmentId: String, error: EnvironmentError?) -> Unit,
    settings: String?,
    isFromImportedSshConfig: Boolean
) {
    onStarted()
    val environment = SshRemoteEnvironment(this, endpoint, i18n)
    // If the environments state holds no value, the list is treated as empty, so no duplicate is
    // found and creation proceeds.
    val existingEnvironments = environments.value.takeIfValue<List<SshRemoteEnvironment>>()?.value
    val existingEnvironment = existingEnvironments.orEmpty().firstOrNull { it.id == environment.id }
    if (existingEnvironment != null) {
        onFinished(existingEnvironment.id, DuplicateEnvironmentError())
        pluginScope.launch {
            reportDuplicateEnvironment(existingEnvironment)
        }
    } else {
        val createEnvironmentResult = addEnvironment(environment, settings, endpoint, isFromImportedSshConfig)
        onFinished(environment.id, createEnvironmentResult)
        // A null result from addEnvironment means success, and only then is the addition reported.
        if (createEnvironmentResult == null) {
            pluginScope.launch {
                reportAddedEnvironment(environment)
            }
        }
    }
}
