/*
 * Holds a remote project environment id together with a DevEnvironment and a
 * DevEnvironmentProvider, and as a data class it compares and hashes by all three.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.project.RemoteProject

internal data class Environment constructor(
    val environmentId: RemoteProject.EnvironmentId,
    val environment: DevEnvironment,
    val provider: DevEnvironmentProvider,
)
