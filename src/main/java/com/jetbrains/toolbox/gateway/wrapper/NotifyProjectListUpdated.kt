package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub

// Reports an empty list while the projects are not loaded yet.
internal fun JavaPluginApiEnvironmentWrapper.notifyProjectListUpdated(projects: LoadableState<List<CachedProjectStub>>) {
    // Each listener always gets a non-null list, tagged with the wrapper's id.
    val list = (projects as? LoadableState.Value)?.value ?: emptyList()
    remoteProjectListUpdateListeners.forEach { it.onProjectListUpdated(id, list) }
}
