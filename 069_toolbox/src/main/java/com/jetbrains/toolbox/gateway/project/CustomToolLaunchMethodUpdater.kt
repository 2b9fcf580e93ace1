/*
 * Offers a URI launch method for remote projects from CachedRemoteProjectSource whose environment
 * has a custom launch provider. externalStateFlow is derived from the source's detected projects
 * and maps each qualifying project id to one method, named and iconed after its provider.
 * getLaunchMethods only looks the project up in that precomputed map.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class CustomToolLaunchMethodUpdater(
  source: CachedRemoteProjectSource,
  customLaunchService: CustomLaunchService,
  coroutineScope: CoroutineScope
) : LaunchMethodUpdater(coroutineScope) {
  override val order: Int = 6

  /**
   * Rebuilt from each new detected-project list. Non-remote projects and environments without a
   * provider get no entry. If two projects share an id, the later put wins.
   */
  override val externalStateFlow: StateFlow<Map<ProjectId, LaunchMethodWithPriority>> = source.state.mapState { detectedProjects ->
    buildMap {
      detectedProjects.forEach { dp ->
        val project = dp.project
        if (project !is RemoteProject) return@forEach
        customLaunchService.getProvider(project.environmentId)?.let { provider ->
          put(
            project.id,
            LaunchMethodWithPriority(
              UriLaunchMethod(
                id = LaunchMethodId("uri"),
                environmentId = project.environmentId,
                name = provider.name,
                icon = provider.icon
              ),
              LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)
            )
          )
        }
      }
    }
  }

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Map<ProjectId, LaunchMethodWithPriority>
  ): List<LaunchMethodWithPriority> {
    // Non-remote projects get no methods. A remote project missing from externalState also yields
    // an empty list, because listOfNotNull drops the null lookup.
    if (project !is RemoteProject) return emptyList()
    return listOfNotNull(externalState[project.id])
  }
}
