/*
 * Runs the disk-usage scan end to end against a temporary config directory, using the real file
 * system. A feed facade supplies two tools whose IntelliJ properties name directory glob patterns,
 * and the tool manager reports no channels. LeftoverIDEDirectoryProviderImpl and
 * DiskUsageManagerImpl do the real work. update(true) must run first so that manager.state holds
 * the leftovers, keyed by LeftoverTool. cleanUpLeftoverDirectories then deletes one tool's
 * directories and drops that key from the state. The unused() helper builds interface proxies that
 * throw on any call, so reaching an unexpected member fails the test.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.QueryResult
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class LeftoverDirectoriesCleanupTest {
  @Test
  fun `config directories of an IDE that is not installed are found as leftovers and one tool's are cleaned`(): Unit = runBlocking {
    val root = Files.createTempDirectory("leftovers")
    val config = root.resolve("config").createDirectories()
    // Older than the grace period (30 days by default): only such directories count as leftovers.
    val old = FileTime.fromMillis(System.currentTimeMillis() - 60L * 24 * 3600 * 1000)
    val leftover = config.resolve("FakeIDE2025.1").createDirectories().also { it.resolve("options.xml").writeText("<x/>") }
    val other = config.resolve("OtherIDE2024.3").createDirectories()
    // This runs after every write, because creating options.xml updates the leftover directory's
    // own modification time. The file is aged first, then both directories.
    listOf(leftover.resolve("options.xml"), leftover, other).forEach { Files.setLastModifiedTime(it, old) }

    // Builds a feed entry in which only the name, id and directory pattern vary.
    // "$config/FakeIDE*" matches FakeIDE2025.1, and the assertions expect the text after the
    // prefix, 2025.1, as the leftover's version.
    fun tool(id: String, name: String, pattern: String) = AvailableTool(
      applicationType = ToolId(id), name = name, supersedes = emptyList(), vendor = null, description = "",
      orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(), licenseAgreement = null,
      productOverview = null, uninstall = null,
      intelliJProperties = IntelliJToolProperties(IntelliJProductCode("XX"), null, setOf("$config/$pattern*"), emptySet(), false),
    )
    // The feed names each IDE's directory patterns; nothing is installed.
    val facade = object : AvailableToolsFacade by unused() {
      override val tools = object : AvailableToolsFacade.Tools by unused() {
        // Answers every query with both tools, whatever predicate and version are asked. The false
        // in the pair and the 1 are passed as they stand.
        override suspend fun queryToolsInfo(id: ToolPredicate, version: AvailableToolsVersion) =
          QueryResult.Found(listOf(tool("fake-ide", "Fake IDE", "FakeIDE"), tool("other-ide", "Other IDE", "OtherIDE")) to false, 1)
      }
    }
    val toolManager = object : ToolManager by unused() {
      // An empty channel map, so no IDE counts as installed and both tools' directories can be
      // reported.
      override val model = MutableStateFlow(emptyMap<ChannelId, ChannelState>())
    }
    // The manager runs on this scope, and the finally block cancels it so that no coroutine
    // outlives the test.
    val scope = CoroutineScope(SupervisorJob())
    val provider = LeftoverIDEDirectoryProviderImpl(facade, toolManager, FileSystem.SYSTEM, MutableStateFlow(SelfSettings()), Clock.System)
    val manager = DiskUsageManagerImpl(
      FileSystem.SYSTEM,
      object : DownloadManager by unused() { override val downloadDirectory = root.resolve("downloads").createDirectories().toOkioPath() },
      provider, toolManager,
      object : CacheManager<DiskUsage> { override val cache = MutableStateFlow(DiskUsage()) },
      scope,
    )
    try {
      manager.update(true)
      val fake = LeftoverTool(ToolId("fake-ide"), "Fake IDE", "2025.1")
      // Both tools are found: FakeIDE2025.1 matches "FakeIDE*" and OtherIDE2024.3 matches
      // "OtherIDE*".
      assertEquals(setOf(fake, LeftoverTool(ToolId("other-ide"), "Other IDE", "2024.3")), manager.state.value.leftoverIDEDirectories.keys)
      // Only the aged FakeIDE directory is listed for the fake tool, not the file inside it.
      assertEquals(setOf(leftover.toOkioPath()), manager.state.value.leftoverIDEDirectories[fake]!!.map { it.path }.toSet())

      // Only the fake tool's directories are removed. The other tool's directory stays on disk and
      // in the state.
      manager.cleanUpLeftoverDirectories(fake)
      assertFalse(leftover.exists())
      assertTrue(other.exists())
      assertEquals(setOf(LeftoverTool(ToolId("other-ide"), "Other IDE", "2024.3")), manager.state.value.leftoverIDEDirectories.keys)
    } finally {
      scope.cancel()
    }
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
