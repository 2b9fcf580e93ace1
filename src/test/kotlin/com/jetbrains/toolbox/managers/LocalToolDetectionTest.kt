/*
 * Two tests of how a tool found on disk turns into a tool instance. The first builds a real
 * ToolManagerImpl over a temporary folder holding one product-info.json. It wires each
 * collaborator the manager touches as a small object and leaves the rest as unused() proxies that
 * throw when called. It then waits on the manager's model flow until a channel installed at that
 * folder appears. The second calls
 * ToolInstanceHelperImpl.updateToolInstanceFromDetectedAndAvailable directly with no detected
 * instance. The tests share no state, and the first cancels its scope and closes its single-thread
 * dispatcher in a finally block.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.BuildMapperImpl
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.managers.product.IntelliJToolProductHandler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.QueryResult
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class LocalToolDetectionTest {
  /**
   * The folder is named fake-ide, but product-info.json carries no tool id, only the product code
   * XX that the feed tool's IntelliJ properties also carry; the asserted id fake-ide has to come
   * from that feed entry.
   */
  @Test
  fun `an IDE installed outside the app is scanned and becomes a channel of the tool manager`(): Unit = runBlocking {
    // A fresh temporary directory per run, so no earlier run leaves tools behind to be scanned.
    val root = Files.createTempDirectory("local-tools")
    val ide = root.resolve("apps/fake-ide").createDirectories()
    // Build number 251.1 here is what the second assertion expects on the detected tool.
    ide.resolve("product-info.json").writeText("""{"name": "Fake IDE", "version": "2025.1", "buildNumber": "251.1", "productCode": "XX"}""")

    // Feed entry with no versions or patches; its product code XX is the same one written into
    // product-info.json above.
    val fakeIde = ToolWithVersions(
      AvailableTool(
        applicationType = ToolId("fake-ide"), name = "Fake IDE", supersedes = emptyList(), vendor = null, description = "",
        orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(), licenseAgreement = null,
        productOverview = null, uninstall = null,
        intelliJProperties = IntelliJToolProperties(IntelliJProductCode("XX"), null, recentProjectsFilenames = emptySet(), showSingleProject = false),
      ),
      versions = emptyList(), patches = emptySet(),
    )
    // The feed has only the fake IDE; a new feed version is what starts the scan.
    val facade = object : AvailableToolsFacade by unused() {
      // With replay 1, tryEmit(1) succeeds and stores the value even though nobody collects yet,
      // so a collector that subscribes later still gets version 1 at once. Without replay that
      // first value would be lost.
      val version = MutableSharedFlow<Long>(replay = 1).apply { tryEmit(1) }
      override fun observeAvailableToolsVersion() = version
      override val tools = object : AvailableToolsFacade.Tools by unused() {
        // Found only when the predicate matches the fake IDE and NotFound otherwise; both carry
        // the same second argument 1.
        override suspend fun queryTool(id: ToolPredicate, version: AvailableToolsVersion) =
          fakeIde.takeIf(id::matches)?.let { QueryResult.Found(it, 1) } ?: QueryResult.NotFound(1)
        // The one-item list is filtered by the predicate and paired with false, so a query that
        // matches nothing gets an empty Found list rather than NotFound.
        override suspend fun queryTools(id: ToolPredicate, version: AvailableToolsVersion) =
          QueryResult.Found(listOf(fakeIde).filter(id::matches) to false, 1)
      }
    }
    val settings = object : SettingsManager by unused() {
      // Default SelfSettings behind a state flow; every other SettingsManager member is an
      // unused() proxy and throws if called.
      override val settings = MutableStateFlow(SelfSettings())
    }
    // One thread runs the manager's coroutines in the order its init launches them, so its collector of the
    // provider's updates (a flow without replay) listens before the scan sends anything.
    val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    // SupervisorJob keeps one failed child from cancelling its siblings, so an exception in one of
    // the manager's coroutines does not by itself end the others.
    val scope = CoroutineScope(SupervisorJob() + dispatcher)
    val apps = root.resolve("apps").toOkioPath()
    // The empty list, settings and 1 are passed as they stand. User and system install paths both
    // point at the same apps folder and no extra system paths are given, so apps/fake-ide is the
    // only tool folder on disk under them.
    val pathManager = LocalToolPathManagerImpl(emptyList(), settings, 1, object : WellKnownPaths by unused() {
      override val userInstallPath = apps
      override val systemInstallPath = apps
      override val additionalSystemInstallPaths = emptyList<Path>()
    }, scope)
    // On every system but macOS the program scans for these files in the tool directory itself.
    val scanner = LocalToolScannerImpl(
      FileSystem.SYSTEM, "product-info.json".toPath(), "build.txt".toPath(), ".toolbox-ignore".toPath(),
      object : WorkingCopyManager by unused() { override fun isWorkingCopy(path: Path) = false },
    )
    // One IntelliJ product handler, the shell-launcher factory giving null for every tool, and the
    // same facade handed to both the handler and the helper.
    val toolInstanceHelper = ToolInstanceHelperImpl(
      Clock.System, Os.current, unused(),
      object : ShellLaunchersToolExtensionFactory { override fun createFrom(availableTool: AvailableTool) = null },
      FileSystem.SYSTEM, BuildMapperImpl(), unused(),
      listOf(IntelliJToolProductHandler(Os.current, object : IntelliJDefaultDirectoryProvider by unused() {
        // Every product info gets a default IDEDirectories, whatever its content.
        override fun directories(productInfo: IntelliJProductInfo) = IDEDirectories()
      }, facade)),
      facade,
    )

    // The test never calls the manager directly; it only reads model afterward, so the channel
    // must come from what the manager starts on scope.
    val toolManager = ToolManagerImpl(
      settingsManager = settings,
      toolUninstaller = unused(),
      localToolPathManager = pathManager,
      localToolProvider = LocalToolProviderImpl(scanner, pathManager),
      availableToolsFacade = facade,
      fileSystem = FileSystem.SYSTEM,
      channelFileHelper = object : ChannelFileHelper by unused() {
        // No saved channels are read back, and retains and writes are dropped; with the empty
        // preinstalled map below, no channel can come from the channel files.
        override suspend fun readAll() = emptyMap<ChannelId, ToolInstance>()
        override suspend fun retain(channelIds: Collection<ChannelId>) = Unit
        override suspend fun write(channelId: ChannelId, toolInstance: ToolInstance) = Unit
      },
      preinstalledChannelFileHelper = object : PreinstalledChannelFileHelper {
        override fun getAll() = emptyMap<ChannelId, PreinstalledChannel>()
      },
      toolInstanceHelper = toolInstanceHelper,
      channelStateWorkers = ChannelStateWorkers(emptyList()),
      osIntegrationManager = object : OSIntegrationManager by unused() {
        // The app's own installation path is a sibling of apps, not inside the scanned folder.
        override val installationPath = root.resolve("toolbox").toOkioPath()
      },
      applicationsRefresher = object : ApplicationsRefresher by unused() {
        // Not refreshing and still in the Initial status.
        override val isRefreshing = MutableStateFlow(false)
        override val status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
      },
      coroutineScope = scope,
      environmentDescriptorProvider = object : EnvironmentDescriptorProvider {
        override val descriptor = MutableStateFlow(EnvironmentDescriptor())
      },
      recoveryManager = RecoveryManagerImpl(root.resolve("recovery").toOkioPath(), FileSystem.SYSTEM),
      selfAutoUpdateAllowed = false,
    )

    try {
      // first suspends until a model value holds a channel installed at the fake IDE folder. The
      // 10-second timeout turns a scan that never lands into a failure instead of a hung test.
      val detected = withTimeout(10.seconds) {
        toolManager.model.first { model -> model.values.any { it.channel.installationDirectory == ide.toOkioPath() } }
      }.values.single { it.channel.installationDirectory == ide.toOkioPath() }
      assertEquals(ToolId("fake-ide"), detected.tool.toolId)
      // The build number comes from product-info.json, not the feed, whose tool has no versions at
      // all.
      assertEquals(BuildNumber("251.1"), detected.tool.buildNumber)
    } finally {
      // The scope is cancelled before the executor behind the dispatcher is closed, so the
      // manager's coroutines are told to stop while their thread still runs.
      scope.cancel()
      dispatcher.close()
    }
  }

  /**
   * Both the installed tool and the feed build 251.1 have supportsRemoteDevelopment true; the test
   * checks that refreshing with no detected instance still leaves it true.
   */
  @Test
  fun `a tool left out of a scan batch keeps the properties of its feed build`(): Unit = runBlocking {
    // Its id equals the installed tool's build number 251.1; this is the only build in the feed
    // tool.
    val build = AvailableBuild(
      id = BuildNumber("251.1"), whatsNew = null, type = ApplicationPackageType.TarGz, stripDirectories = 0, command = null,
      downloadUrl = "", downloadSize = 0, auth = null, checksums = emptyList(), arguments = emptyList(), requirements = emptyMap(),
      dotDesktopExtraEntries = emptyMap(), supportsRemoteDevelopment = true,
    )
    // One version 2025.1 holding that single build, and no IntelliJ properties.
    val feedTool = ToolWithVersions(
      AvailableTool(
        applicationType = ToolId("fake-ide"), name = "Fake IDE", supersedes = emptyList(), vendor = null, description = "",
        orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(), licenseAgreement = null,
        productOverview = null, uninstall = null, intelliJProperties = null,
      ),
      versions = listOf(VersionWithBuilds(AvailableVersion("2025.1", ApplicationQuality(order = 1), ApplicationMajorVersion("2025.1", 1), null, null, null), listOf(build))),
      patches = emptySet(),
    )
    // queryTool returns the feed tool for any predicate. The version flow is not overridden, so a
    // call to observeAvailableToolsVersion would throw.
    val facade = object : AvailableToolsFacade by unused() {
      override val tools = object : AvailableToolsFacade.Tools by unused() {
        override suspend fun queryTool(id: ToolPredicate, version: AvailableToolsVersion) = QueryResult.Found(feedTool, 1)
      }
    }
    // Same helper as in the first test but with an empty product handler list.
    val toolInstanceHelper = ToolInstanceHelperImpl(
      Clock.System, Os.current, unused(),
      object : ShellLaunchersToolExtensionFactory { override fun createFrom(availableTool: AvailableTool) = null },
      FileSystem.SYSTEM, BuildMapperImpl(), unused(), emptyList(), facade,
    )
    val tool = InstalledTool(
      toolId = ToolId("fake-ide"), toolName = "Fake IDE", icon = null, versionName = "2025.1", majorVersion = null,
      buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = null,
      supportsRemoteDevelopment = true, javaPath = null, propertiesDetected = true,
    )
    // A path that is never created on disk.
    val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = "/apps/fake-ide".toPath())

    // A scan that found only other tools refreshes this one with no detected instance.
    val updated = toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(ToolInstance(channel, tool), null)

    // The flag must survive the refresh even though the scan result passed in is null.
    assertEquals(true, updated.tool.supportsRemoteDevelopment)
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
