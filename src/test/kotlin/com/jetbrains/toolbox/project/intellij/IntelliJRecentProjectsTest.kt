/*
 * Builds a recentProjects.xml in a temporary folder and runs
 * IntelliJProjectScanner.detectProjectsFromFile over it, with proxies for the collaborators this
 * path does not touch. Three entries are listed: one by absolute path whose .idea/.name gives the
 * name, one by a path relative to $APPLICATION_CONFIG_DIR$, and one whose folder does not exist.
 * The results are keyed by project directory. The test then checks which projects come back, their
 * names, their open time and the source that ties each to the given IDE channel.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class IntelliJRecentProjectsTest {
  @Test
  fun `an IDE's recentProjects file gives its existing projects with name and open time`() = runBlocking {
    val dir = Files.createTempDirectory("recent-projects").toRealPath()
    val named = dir.resolve("work/app").createDirectories()
    // The name file ends with a newline, yet the check below expects exactly "My App", so the
    // newline must be trimmed when the name is read.
    named.resolve(".idea").createDirectories().resolve(".name").writeText("My App\n")
    val plain = dir.resolve("work/lib").createDirectories()
    // This folder has no .idea/.name, so its expected name "lib" comes from the folder name.
    plain.resolve("build.gradle").writeText("")
    // For the relative entry below to reach dir/work/lib, $APPLICATION_CONFIG_DIR$ must resolve to
    // dir/config/IDE2025.1, the folder that holds options.
    val recentProjects = dir.resolve("config/IDE2025.1/options/recentProjects.xml")
    recentProjects.parent.createDirectories()
    // The ${'$'} escapes put literal dollar signs for the macro into the raw string instead of
    // starting Kotlin templates. The projectOpenTimestamp values are epoch milliseconds, as the
    // lastModified check below compares them.
    recentProjects.writeText(
      """
      <application>
        <component name="RecentProjectsManager">
          <option name="additionalInfo">
            <map>
              <entry key="$named">
                <value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="1700000000000" /></RecentProjectMetaInfo></value>
              </entry>
              <entry key="${'$'}APPLICATION_CONFIG_DIR${'$'}/../../work/lib">
                <value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="1710000000000" /></RecentProjectMetaInfo></value>
              </entry>
              <entry key="${dir.resolve("work/gone")}">
                <value><RecentProjectMetaInfo><option name="projectOpenTimestamp" value="1720000000000" /></RecentProjectMetaInfo></value>
              </entry>
            </map>
          </option>
        </component>
      </application>
      """.trimIndent()
    )

    // Every call on the unused path resolver and tools facade throws, so the test fails if
    // detectProjectsFromFile reaches either of them.
    val scanner = IntelliJProjectScanner(unused<IntellijDirectoriesPathResolver>(), noImages(), FileSystem.SYSTEM, OS.Type.Linux, unused<AvailableToolsFacade>())
    val ide = RecentProjectsTool.Installed(ToolId("IDE"), ChannelId("channel"))
    val detected = scanner.detectProjectsFromFile(recentProjects.toOkioPath(), listOf(ide))

    // Casts each project to FileSystemProject, so any other project type fails here with a
    // ClassCastException.
    val projects = detected.associate { (it.project as FileSystemProject).directory to it }
    // A project whose folder is gone is left out.
    assertEquals(setOf(named.toOkioPath(), plain.toOkioPath()), projects.keys)
    assertEquals("My App", projects.getValue(named.toOkioPath()).project.name)
    assertEquals("lib", projects.getValue(plain.toOkioPath()).project.name)
    assertEquals(1710000000000, (projects.getValue(plain.toOkioPath()).project as FileSystemProject).lastModified.toEpochMilliseconds())
    // single() also asserts that the project has exactly one source, tied to the one IDE passed
    // in.
    val source = projects.getValue(named.toOkioPath()).sources.single() as InstalledToolProjectSource
    assertEquals(ChannelId("channel"), source.channelId)
  }
}

/** The image manager finds no icon: the projects here have none. */
private fun noImages(): ImageManager =
  Proxy.newProxyInstance(ImageManager::class.java.classLoader, arrayOf(ImageManager::class.java)) { _, method, _ ->
    if (method.name.startsWith("convert")) null else throw UnsupportedOperationException("ImageManager.${method.name} is not on this path")
  } as ImageManager

/**
 * Every method on the returned proxy throws an exception naming the type and method, so a
 * collaborator reached on an unexpected path fails the test instead of doing any work.
 */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
