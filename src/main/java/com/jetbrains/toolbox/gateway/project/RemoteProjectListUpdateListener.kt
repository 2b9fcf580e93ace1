package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId

/** Told the project list an environment's provider reports each time it changes. */
interface RemoteProjectListUpdateListener {
  fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>)
}
