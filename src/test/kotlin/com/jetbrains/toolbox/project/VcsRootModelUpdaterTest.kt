/*
 * Checks how VcsRootModelUpdater links a FileSystemProject to GitRepository projects from the
 * remote URLs in its .git/config. Each case builds a ProjectManager.Model, passes it through
 * updateProjectModel as a one-item flow and reads the first model out. In that model,
 * linkedProjects maps the project's id to links whose projectId names a repository. The first case
 * shows the config is read again when only the config's own time changes. The second shows that a
 * repository missing from the model is added to projects and linked.
 */
package com.jetbrains.toolbox.project

import java.net.URI
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class VcsRootModelUpdaterTest {
  @Test
  fun `a changed git config is read again even when the project directory is unchanged`() = runBlocking {
    val dir = Files.createTempDirectory("vcs-roots").toRealPath()
    val config = dir.resolve(".git").createDirectories().resolve("config")
    val dirTime = FileTime.fromMillis(1_700_000_000_000)
    config.writeText("[remote \"origin\"]\n\turl = https://example.com/a.git\n")
    // The config and the directory get the same fixed time, so a later read can only notice the
    // change through the config file's own newer time.
    Files.setLastModifiedTime(config, dirTime)
    Files.setLastModifiedTime(dir, dirTime)

    val project = FileSystemProject(ProjectId("p"), "p", IconSet.EMPTY, dir.toOkioPath(), null, Instant.fromEpochMilliseconds(0))
    val repos = listOf(GitRepository(URI("https://example.com/a.git")), GitRepository(URI("https://example.com/b.git")))
    val model = ProjectManager.Model(setOf<Project>(project) + repos, emptyList(), emptyMap(), emptyMap(), emptyMap())
    val updater = VcsRootModelUpdater(FileSystem.SYSTEM)
    // The same updater instance runs both times, so any state it holds carries over to the second
    // call. A project with no links gives an empty list.
    suspend fun remotes() =
      updater.updateProjectModel(flowOf(model)).first().linkedProjects[project.id].orEmpty().map { it.projectId }
    assertEquals(listOf(repos[0].id), remotes())

    // The remote changes; only the config file gets a newer time.
    config.writeText("[remote \"origin\"]\n\turl = https://example.com/b.git\n")
    Files.setLastModifiedTime(config, FileTime.fromMillis(dirTime.toMillis() + 10_000))
    Files.setLastModifiedTime(dir, dirTime)
    assertEquals(listOf(repos[1].id), remotes())
  }

  @Test
  fun `a remote with no repository in the model gets one created and linked`() = runBlocking {
    val dir = Files.createTempDirectory("vcs-roots").toRealPath()
    dir.resolve(".git").createDirectories().resolve("config").writeText("[remote \"origin\"]\n\turl = https://example.com/c.git\n")
    val project = FileSystemProject(ProjectId("p"), "p", IconSet.EMPTY, dir.toOkioPath(), null, Instant.fromEpochMilliseconds(0))
    val model = ProjectManager.Model(setOf<Project>(project), emptyList(), emptyMap(), emptyMap(), emptyMap())
    val updated = VcsRootModelUpdater(FileSystem.SYSTEM).updateProjectModel(flowOf(model)).first()
    val created = GitRepository(URI("https://example.com/c.git"))
    assertEquals(setOf<Project>(project, created), updated.projects.toSet())
    assertEquals(listOf(created.id), updated.linkedProjects[project.id].orEmpty().map { it.projectId })
  }
}
