/*
 * Adds Git remote links to each project model that the upstream flow emits. For filesystem
 * projects and workspaces it reads `.git/config` under each path and collects the remote URLs.
 * Each URL maps to an existing `VcsRepository` with that clone URL or to a new `GitRepository`.
 * Links are stored both ways in `linkedProjects`: the project gets `HasVcsRoot` entries and each
 * repository gets `VcsRootOf` the project. Parsed roots are cached per config file across updates
 * and reused until the file's modification time moves forward.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class VcsRootModelUpdater(private val fileSystem: FileSystem) : ProjectModelUpdater {

  override val order: Int = 1

  /**
   * Keyed by the normalized config path and kept between model updates, unlike the per-update URI
   * cache built in `update`.
   */
  private val vcsInfoCache = ConcurrentHashMap<Path, VcsRoots>()

  override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> = input.mapState { model ->
    try {
      update(model)
    }
    catch (e: Exception) {
      // Any failure passes the incoming model through unchanged, so one bad update does not stop
      // the flow.
      Logger.error(e, "Couldn't update project model")
      model
    }
  }

  private fun update(model: ProjectManager.Model): ProjectManager.Model {
    val projects = model.projects
    val addedProjects = mutableSetOf<VcsRepository>()
    val linkedProjects = model.linkedProjects.toMutableMap()

    // Lives for one update only, so two projects that share a remote link to the same repository
    // id and add only one `GitRepository`.
    val cache = mutableMapOf<URI, ProjectId>()

    for (project in projects) {
      val paths = when (project) {
        is FileSystemProject -> setOf(project.directory)
        is FleetWorkspace -> project.paths
        else -> continue
      }

      val gitRoots = paths
        .mapNotNull { getExistingGitVcs(it) }
        .map { it.roots }
        .flatMap { it }

      val projectIds = gitRoots.mapNotNull { findOrCreateProject(it, cache, projects, addedProjects) }
      val allRoots = projectIds.map { LinkedProject.HasVcsRoot(it, null) }.toSet()

      if (allRoots.isNotEmpty()) {
        val id = project.id
        // Adds to any links already stored for the project instead of replacing them.
        linkedProjects.compute(id) { _, linked -> linked.orEmpty() + allRoots }
      }

      for (hasRoot in allRoots) {
        val id = hasRoot.projectId
        linkedProjects.compute(id) { _, linked -> linked.orEmpty() + LinkedProject.VcsRootOf(project.id) }
      }
    }

    // Added repositories go after the existing projects; the loop above iterated only the original
    // list, so they are not scanned here.
    return model.copy(
      projects = projects + addedProjects,
      linkedProjects = linkedProjects.toMap()
    )
  }

  private fun findOrCreateProject(
    root: URI,
    cache: MutableMap<URI, ProjectId>,
    projects: Collection<Project>,
    addedProjects: MutableSet<VcsRepository>,
  ): ProjectId? = if (cache.containsKey(root)) {
    cache[root]
  }
  else {
    // URIs must match exactly; the first matching repository wins, and the hit is cached so later
    // projects skip this scan.
    projects
      .firstOrNull { root == (it as? VcsRepository)?.cloneUrl }
      ?.id?.also {
        cache[root] = it
      }
    ?: GitRepository(root).also {
      addedProjects.add(it)
      cache[root] = it.id
    }.id
  }

  private fun getExistingGitVcs(path: Path): VcsRoots? {
    val gitConfigPath = path / ".git" / "config"
    val key = gitConfigPath.normalized()
    // Returning null from `compute` removes the entry, so a missing config or a read error also
    // drops the stale cached roots.
    return vcsInfoCache.compute(key) { _, cachedVcsRoots ->
      val cachedLastModified = cachedVcsRoots?.lastModified ?: Instant.DISTANT_PAST
      try {
        if (fileSystem.exists(gitConfigPath)) {
          // The config file's timestamp decides whether the cached roots are still current.
          val metadata = fileSystem.metadataOrNull(gitConfigPath)
          val lastModified = metadata?.lastModifiedAtMillis?.let(Instant::fromEpochMilliseconds)
          // Re-read the config only if it changed since the cached result
          if (lastModified == null || lastModified > cachedLastModified) {
            val vcsRoots = buildSet {
              var isRemoteSection = false
              fileSystem.source(gitConfigPath).buffer().use { source ->
                while (!source.exhausted()) {
                  val line = source.readUtf8Line()
                  if (line != null) {
                    when {
                      // Entering a `[remote ...]` section turns URL collection on; a following
                      // non-remote header turns it off.
                      line.trimIndent().startsWith("[remote ") -> isRemoteSection = true
                      isRemoteSection -> {
                        if (line.startsWith("[") && !line.startsWith("[remote ")) {
                          isRemoteSection = false
                        }
                        else {
                          val pair = line
                            .split("[=\\s]+".toRegex())
                            .filter { it.isNotEmpty() }
                          if (pair.size > 1 && pair[0] == "url") {
                            pair[1]
                              .toUriOrNull()
                              ?.takeIf { it.path != null }
                              ?.let { add(it) }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            // With no config timestamp the result is stored as DISTANT_PAST, so it is re-read
            // on every update.
            VcsRoots(vcsRoots, lastModified ?: Instant.DISTANT_PAST)
          }
          else {
            cachedVcsRoots
          }
        }
        else {
          null
        }
      }
      catch (e: Exception) {
        Logger.info(e, "Failed to detect Git repository for $path")
        null
      }
    }
  }

  /**
   * `lastModified` is compared against the config file's timestamp to decide whether `roots` can
   * be reused.
   */
  data class VcsRoots(val roots: Collection<URI>, val lastModified: Instant)
}
