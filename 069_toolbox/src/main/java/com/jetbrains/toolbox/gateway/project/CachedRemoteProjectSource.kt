/*
 * Keeps per-environment lists of cached project stubs and publishes them as detected projects.
 * Stubs arrive through onProjectListUpdated and are stored in internalStubState keyed by
 * environment id. A coroutine watching the active environments of every provider removes entries
 * for environments that are no longer active. state combines the environment flow with stubState
 * and maps each stub to a DetectedProject, so it is rebuilt when either one changes.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

class CachedRemoteProjectSource(
  devEnvironmentManager: DevEnvironmentManager, coroutineScope: CoroutineScope,
) : RemoteProjectListUpdateListener, ProjectDetector {

  /**
   * flatMapLatest drops the previous combine whenever the provider list changes. flowOf is needed
   * for the empty case because combine over zero flows emits nothing, so the pruning collector
   * would never see an empty list.
   */
  private val environments: Flow<List<DevEnvironmentId>> =
    devEnvironmentManager.providers.flatMapLatest {
      if (it.isEmpty()) flowOf(emptyList()) else combine(
        it.map(CachingRemoteDevEnvironmentProvider::getActiveEnvironments)
      ) { activeEnvironments -> activeEnvironments.toList().flatten() }
    }

  override val state: StateFlow<List<DetectedProject>>
  internal val internalStubState = MutableStateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>>(emptyMap())
  val stubState = internalStubState.asStateFlow()

  init {
    coroutineScope.launch {
      // Keeps only the entries whose key is in the latest active list. For example, entries for A
      // and B with active [A] leave only A. Stubs that arrive later for an inactive environment
      // stay until the next emission.
      environments.collect { activeEnvs ->
        // drop cached stubs of environments that are no longer active
        internalStubState.update { states -> states.filterKeys { it in activeEnvs } }
      }
    }
    // The environment value is ignored and only triggers a rebuild. A missing name or location
    // falls back to the stub path. With Lazily, sharing starts at the first subscriber and the
    // value is emptyList until then.
    state = combine(environments, stubState) { _, stubState ->
      stubState.flatMap { (devEnvId, stubs) ->
        stubs.map { stub ->
          DetectedProject(
            project = RemoteProject(
              environmentId = devEnvId.toProjectEnvironmentId(),
              path = stub.path,
              name = stub.name ?: stub.path,
              icons = IconSet(null, null, null),
              modified = Instant.DISTANT_PAST,
              isDeleted = stub.deleted,
              environmentLocationUri = stub.location ?: stub.path,
              remotePaths = listOf(stub.path),
              state = RemoteProject.Source.CachedStub,
              ideHint = stub.ideHint,
              customMetadata = { stub }
            ),
            sources = setOf(RemoteEnvironmentProjectSource.External)
          )
        }
      }
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyList())
  }

  override fun onProjectListUpdated(
    environmentId: DevEnvironmentId, projects: List<CachedProjectStub>
  ) {
    // Replaces the whole list for that environment instead of merging. An empty list still keeps
    // the key.
    internalStubState.update { states ->
      states + (environmentId to projects)
    }
  }
}
