/*
 * Links file-system projects and Fleet workspaces in each emitted project model to the Git remotes
 * named in their directories' .git/config files. For every such project, each directory's remote
 * URLs are read from a per-path cache, which is reused until the config file's modification time
 * advances. Each URL is matched to an existing VcsRepository by clone URL, or turned into a new
 * GitRepository. The project and root are then linked both ways in linkedProjects. If processing a
 * model throws, the error is logged and that model is passed on unchanged.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class VcsRootModelUpdater(private val fileSystem: FileSystem) : ProjectModelUpdater {
  override val order: Int = 1

  data class VcsRoots(val roots: Collection<URI>, val lastModified: Instant)

  /**
   * Shared by every update call and keyed by the normalized config path, so differently spelled
   * paths to one file share an entry.
   */
  private val vcsInfoCache = ConcurrentHashMap<Path, VcsRoots>()

  override fun updateProjectModel(input: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> = input.map { model ->
    try {
      update(model)
    }
    catch (e: Exception) {
      Logger.error(e, "Couldn't update project model")
      model
    }
  }

  internal fun update(model: ProjectManager.Model): ProjectManager.Model {
    val projects = model.projects
    val addedProjects = mutableSetOf<VcsRepository>()
    val linkedProjects = model.linkedProjects.toMutableMap()
    // Scoped to this update so that a remote seen from several projects resolves to one id and
    // yields at most one new GitRepository.
    val cache = mutableMapOf<URI, ProjectId>()
    projects.forEach { project ->
      val paths: Collection<Path>
      when (project) {
        is FileSystemProject -> {
          paths = setOf(project.directory)
        }
        is FleetWorkspace -> {
          paths = project.paths
        }
        else -> {
          // Other project kinds get no VCS links.
          return@forEach
        }
      }
      val allRoots = paths.mapNotNull(::getExistingGitVcs).flatMap { it.roots }.mapNotNull { uri ->
        findOrCreateProject(uri, cache, projects, addedProjects)
      }.map { projectId -> LinkedProject.HasVcsRoot(projectId, branch = null) }.toSet()

      // 1. Update the VCS roots field of the given project.
      if (allRoots.isNotEmpty()) {
        project.id.let { id ->
          linkedProjects.compute(id) { _, existingLinkedProject ->
            mergeVcsRoots(allRoots, id, existingLinkedProject)
          }

        }
      }

      // 2. Link the current project to all detected vcs roots.
      allRoots.forEach {
        it.projectId.let { vcsRootId ->
          linkedProjects.compute(vcsRootId) { _, existingLinkedProject ->
            linkVcsRoot(project, vcsRootId, existingLinkedProject)
          }
        }
      }
    }

    // Newly created repositories join the project list, and the mutable link map is copied into a
    // read-only snapshot.
    return model.copy(projects = model.projects + addedProjects, linkedProjects = linkedProjects.toMap())
  }

  /**
   * The project lists its VCS roots: the found roots are added to what it already links.
   */
  private fun mergeVcsRoots(
    allRoots: Set<LinkedProject.HasVcsRoot>,
    projectId: ProjectId,
    existingLinkedProject: Collection<LinkedProject>?,
  ): Collection<LinkedProject> = existingLinkedProject.orEmpty() + allRoots

  /**
   * Each root lists the project it is the VCS root of.
   */
  private fun linkVcsRoot(
    project: Project,
    vcsRootId: ProjectId,
    existingLinkedProject: Collection<LinkedProject>?,
  ): Collection<LinkedProject> = existingLinkedProject.orEmpty() + LinkedProject.VcsRootOf(project.id)

  private fun findOrCreateProject(
    root: URI, cache: MutableMap<URI, ProjectId>,
    projects: Collection<Project>,
    addedProjects: MutableSet<VcsRepository>,
  ): ProjectId? {
    if (cache.containsKey(root)) {
      return cache[root]
    }
    // A linear scan comparing URIs by equality, so two spellings of one remote produce separate
    // projects.
    projects.asSequence()
      .filter { VcsRepository::class.java.isInstance(it) }
      .find { (it as VcsRepository).cloneUrl == root }
      ?.let { existingProject ->
        val id = existingProject.id
        cache[root] = id
        return id  // found an existing project
      }
    // we didn't find an already-existing project so we create one.
    val addedProject = GitRepository(root)
    addedProjects.add(addedProject)
    val id = addedProject.id
    cache[root] = id
    return id
  }

  private fun getExistingGitVcs(path: Path): VcsRoots? {
    val gitConfigPath = path.resolve(".git").resolve("config")
    val normalized = gitConfigPath.normalized()
    // compute runs the loader atomically for this key; a null result removes the entry, so a
    // vanished or unreadable config drops its cached roots.
    return vcsInfoCache.compute(normalized) { _, cachedVcsRoots ->
      loadGitVcs(gitConfigPath, path, cachedVcsRoots)
    }
  }

  private fun loadGitVcs(gitConfigPath: Path, path: Path, cachedVcsRoots: VcsRoots?): VcsRoots? {
    try {
      val cachedLastModified = cachedVcsRoots?.lastModified ?: Instant.DISTANT_PAST
      if (fileSystem.exists(gitConfigPath)) {
        // Freshness is judged by the config file's modification time;
        // an unchanged time returns the cached roots without reading the file.
        val lastModified = fileSystem.metadataOrNull(gitConfigPath)?.lastModifiedAtMillis?.let {
          Instant.fromEpochMilliseconds(it)
        }
        // For example, if the cached time is 1000 ms and the file still reports 1000, the cached
        // roots are returned; if it reports 1500, the file is re-read. When no time is available,
        // the file is re-read on every call.
        if (lastModified != null && lastModified <= cachedLastModified) {
          return cachedVcsRoots
        }
        val vcsRoots = mutableSetOf<URI>()
        var isRemoteSection = false
        fileSystem.source(gitConfigPath).buffer().use {
          while (!it.exhausted()) {
            val line = it.readUtf8Line() ?: continue

            // Only section headers opening with "[remote " start collecting, and the header line
            // itself is not parsed for a url.
            if (line.trimIndent().startsWith("[remote ")) {
              isRemoteSection = true
            }
            else if (isRemoteSection) {
              // The closing header line still falls through to the split below, but its first
              // token is never "url".
              if (line.startsWith("[") && !line.startsWith("[remote ")) {
                isRemoteSection = false
              }

              // A line such as "\turl = X" splits on runs of '=' and whitespace into ["url", "X"].
              val splitted = line.split("[=\\s]+".toRegex()).filter { it.isNotEmpty() }
              if (splitted.size > 1 && splitted[0] == "url") {
                val uri = splitted[1].toUriOrNull()
                // Opaque URIs have a null path and are skipped.
                if (uri != null && uri.path != null) {
                  vcsRoots.add(uri)
                }
              }
            }
          }
        }
        // A config without remotes yields an empty set, which gives the caller no roots.
        return VcsRoots(vcsRoots, lastModified ?: Instant.DISTANT_PAST)
      }
    }
    catch (e: Exception) {
      // Any read or parse failure yields null, which also evicts the cache entry.
      Logger.info(e, "Failed to detect Git repository for $path")
    }
    return null
  }
}
