/*
 * Drives channelStateMachine for one tool channel in two cases. The first case builds a real zip
 * with its SHA-256 and describes it as a ToolBuild whose download URL is the file itself. It then
 * loops each state through ChannelStateWorkers until no worker answers, and checks the order of
 * states, the unpacked files and an empty recovery folder. Collaborators the zip path does not
 * need are small objects that return nothing or throw when used. The second case feeds one event
 * to a machine already configuring after an update and checks that the earlier instance is kept.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.BuildMapperImpl
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.FileDownloader
import com.jetbrains.toolbox.packageextractor.StrippingExtractor
import com.jetbrains.toolbox.packageextractor.ZipExtractor
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.PathToScan
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class ChannelStateMachineTest {
  private val fileSystem = FileSystem.SYSTEM
  private val root = Files.createTempDirectory("channel-state-machine").toOkioPath()

  @Test
  fun `a zip build is downloaded, verified, unpacked, installed and configured`(): Unit = runBlocking {
    // The archive has one top folder, tool-1.0, which stripDirectories = 1 removes on unpacking.
    val archive = root / "tool-1.0.zip"
    ZipOutputStream(Files.newOutputStream(archive.toNioPath())).use { zip ->
      zip.putNextEntry(ZipEntry("tool-1.0/bin/tool.sh"))
      zip.write("#!/bin/sh\necho tool\n".toByteArray())
      zip.putNextEntry(ZipEntry("tool-1.0/lib/tool.txt"))
      zip.write("library".toByteArray())
      zip.closeEntry()
    }
    val archiveBytes = Files.readAllBytes(archive.toNioPath())
    // Hex-encodes the digest as two lowercase digits per byte, the form given to the sha-256
    // RemoteChecksum.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(archiveBytes).joinToString("") { "%02x".format(it) }

    // A zip build with the archive's file: URL, exact size and checksum. Its command, bin/tool.sh,
    // is relative to the install folder once the top folder is stripped.
    val build = ToolBuild(
      tool = AvailableTool(
        applicationType = ToolId("Tool"), name = "Tool", supersedes = emptyList(), vendor = null,
        description = "", orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(),
        licenseAgreement = null, productOverview = null, intelliJProperties = null, uninstall = null,
      ),
      version = AvailableVersion("1.0", defaultApplicationQuality, ApplicationMajorVersion("1.0", 1), null, null, null),
      build = AvailableBuild(
        id = BuildNumber("100.1"), whatsNew = null, type = ApplicationPackageType.Zip, stripDirectories = 1,
        command = "bin/tool.sh".toPath(), downloadUrl = archive.toNioPath().toUri().toString(),
        downloadSize = archiveBytes.size.toLong(), auth = null, checksums = listOf(RemoteChecksum("sha-256", sha256)),
        arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
      ),
    )
    val installationDirectory = root / "apps" / "Tool"
    val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = installationDirectory)
    val recoveryDirectory = root / "recovery"
    // FileUtilsImpl gets its own temp folder under root, shared by the download and unpack
    // workers.
    val fileUtils = FileUtilsImpl(root / "temp")

    // One worker per state from Downloading through ConfiguringAfterInstall. Refreshing has no
    // worker, so the loop stops there. StrippingExtractor wraps ZipExtractor to drop the leading
    // folders the build names. Progress trackers use the recovery folder, which must be empty at
    // the end.
    val workers = ChannelStateWorkers(
      listOf(
        DownloadStateWorker(LocalDownloadManager(root / "download"), NoAccounts, fileUtils),
        VerificationStateWorker(fileSystem),
        UnpackStateWorker(fileSystem, listOf(StrippingExtractor(ZipExtractor())), fileUtils),
        InstallingStateWorker(
          toolUninstaller = NothingInstalled,
          localToolScanner = NoProductInfo,
          toolInstanceHelper = NothingDetected,
          installers = emptyList(),
          fileSystem = fileSystem,
          clock = Clock.System,
          operatingSystem = Os.current,
          settings = MutableStateFlow(SelfSettings()),
          buildMapper = BuildMapperImpl(),
          progressTrackerFactory = InstallationProgressTrackerFactory(
            recoveryDirectory, fileSystem, RecoveryManagerImpl(recoveryDirectory, fileSystem),
          ),
        ),
        ConfiguringAfterInstallStateWorker(emptyList()),
      )
    )

    // Starts at Downloading with nothing installed yet and no change options.
    val stateMachine = channelStateMachine(
      ChannelState.Downloading(channel, InstallingTool(build), ChangeOptions.noChanges, build)
    )
    // As the tool manager does: each state's worker answers with the event that moves the machine
    // on, until a state has no worker here.
    val visited = mutableListOf<KClass<*>>()
    while (true) {
      val state = stateMachine.state.value
      // Adds a state class only when it differs from the last one recorded, so repeated states of
      // one kind in a row count once.
      if (visited.lastOrNull() != state::class) visited += state::class
      // work returns null when no worker takes the state, which ends the loop.
      val event = workers.work(state) ?: break
      stateMachine.process(event)
    }

    assertEquals<List<KClass<*>>>(
      listOf(
        ChannelState.Downloading::class, ChannelState.Verifying::class, ChannelState.Unpacking::class,
        ChannelState.Installing::class, ChannelState.ConfiguringAfterInstall::class, ChannelState.Refreshing::class,
      ),
      visited,
    )
    // Refreshing carries the channel and the tool built from the installed build.
    val refreshing = stateMachine.state.value as ChannelState.Refreshing
    assertEquals(installationDirectory, refreshing.channel.installationDirectory)
    assertEquals(BuildNumber("100.1"), refreshing.tool.buildNumber)
    val installed = installationDirectory.toNioPath()
    assertEquals("#!/bin/sh\necho tool\n", installed.resolve("bin/tool.sh").readText())
    assertEquals("library", installed.resolve("lib/tool.txt").readText())
    // The finished installation leaves nothing to recover.
    assertTrue(fileSystem.listOrNull(recoveryDirectory).orEmpty().isEmpty())
    // No tool-1.0 folder under the install folder shows that the top folder was stripped, not
    // copied.
    assertTrue(!installed.resolve("tool-1.0").exists())
  }

  @Test
  fun `a changed instance while configuring after an update keeps the instance from before the update`() {
    val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = root / "apps" / "Tool")
    // Builds InstalledTool values that differ only by build number, which also serves as the
    // version name.
    fun tool(build: String) = InstalledTool(
      toolId = ToolId("Tool"), toolName = "Tool", icon = null, versionName = build, majorVersion = null,
      buildNumber = BuildNumber(build), ordinalBuildNumber = null, launchCommandDefault = "bin/tool.sh".toPath(),
      supportsRemoteDevelopment = false, javaPath = null, propertiesDetected = true,
    )
    // The instance from before the update is 100.1, while the state is configuring 100.2.
    val beforeUpdate = ToolInstance(channel, tool("100.1"))
    val stateMachine = channelStateMachine(
      ChannelState.ConfiguringAfterUpdate(channel, tool("100.2"), ChangeOptions.noChanges, beforeUpdate)
    )

    // A changed instance for 100.2 arrives while configuring. previousToolInstance must still be
    // the 100.1 instance.
    stateMachine.process(ChannelEvent.ToolInstanceChanged(ToolInstance(channel, tool("100.2"))))

    assertEquals(beforeUpdate, (stateMachine.state.value as ChannelState.ConfiguringAfterUpdate).previousToolInstance)
  }

  /** Downloads `file:` URLs by copying them, in place of the HTTP download. */
  private class LocalDownloadManager(override val downloadDirectory: Path) : DownloadManager {
    override val networkDownloadTimeout: Duration = 1.minutes
    override val fileDownloader: FileDownloader = object : FileDownloader {
      // Copies the file named by the file: URL to the target and reports it downloaded with the
      // requested exact size. The progress, eTag, cache and ranging arguments are ignored.
      override suspend fun getFile(
        url: String, targetFile: Path, exactSize: Long, progress: ActionProgress,
        eTag: String?, noCache: Boolean, useRanging: Boolean,
      ): DownloadResult {
        // Creates the download folder in case it does not exist yet, since okio's copy does not
        // create missing parent folders.
        FileSystem.SYSTEM.createDirectories(downloadDirectory)
        FileSystem.SYSTEM.copy(java.nio.file.Path.of(URI(url)).toOkioPath(), targetFile)
        // Only the size is filled in; every other field is null.
        return DownloadResult.Downloaded(null, null, null, null, null, exactSize)
      }
    }

    /**
     * Nothing is cleaned here; the downloads stay in the test's temporary folder.
     */
    override suspend fun cleanupDownloadDirectory(force: Boolean) = Unit

    /**
     * A session exists for the worker to ask for, but any HTTP use throws, so a network call on
     * this path fails the test.
     */
    override suspend fun createSession(): DownloadSession = object : DownloadSession {
      // The session is its own coroutine context element, keyed by the DownloadSession companion.
      override val key: CoroutineContext.Key<*> get() = DownloadSession
      override suspend fun createNewRequest(urlStr: String, header: String?, value: String?, silent: Boolean, isJson: Boolean): Request.Builder =
        throw UnsupportedOperationException("no HTTP here")
      override suspend fun getAsync(url: String, timeout: Long, parentProgress: ActionProgress?, tag: String?, isJson: Boolean, addPortToSha: Boolean): Pair<DownloadResult, ByteArray> =
        throw UnsupportedOperationException("no HTTP here")
      override val httpClient: OkHttpClient get() = throw UnsupportedOperationException("no HTTP here")
      override suspend fun post(url: String, requestBody: JsonObject, customHeaders: Map<String, String>, isJson: Boolean): Pair<DownloadResult, ByteArray> =
        throw UnsupportedOperationException("no HTTP here")
      override suspend fun post(url: String, requestBody: Map<String, String>, customHeaders: Map<String, String>, isJson: Boolean, silent: Boolean): Pair<DownloadResult, ByteArray> =
        throw UnsupportedOperationException("no HTTP here")
    }
  }

  /**
   * No account providers, no auth events and no URI handled, as the build needs no auth.
   */
  private object NoAccounts : AccountManager {
    override val providers: List<AccountProvider<Account>> = emptyList()
    override val authEvent: SharedFlow<AuthEvent> = MutableSharedFlow()
    override suspend fun canHandle(uri: URI): Boolean = false
    override suspend fun handle(uri: URI) = Unit
  }

  /** The archive holds no product information, so nothing is detected in the installation. */
  private object NoProductInfo : LocalToolScanner {
    /**
     * Both scans find nothing, so the install proceeds without detected product information.
     */
    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = emptyFlow()
    override suspend fun scanTool(toolPath: Path): DetectedToolInstance? = null
  }

  /** A fresh installation has nothing to uninstall or update from a detection. */
  private object NothingInstalled : ToolUninstaller {
    /**
     * Both methods throw, so any attempt to remove or check an existing install fails the test.
     */
    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult = error("not installed")
    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult = error("not installed")
  }

  /**
   * Every method throws. With nothing detected, none of them is expected on the zip path.
   */
  private object NothingDetected : ToolInstanceHelper {
    override suspend fun createToolInstanceFromDetected(detectedToolInstance: DetectedToolInstance): ToolInstance? = error("nothing detected")
    override suspend fun updateToolInstanceFromDetectedAndAvailable(current: ToolInstance, detected: DetectedToolInstance?): ToolInstance = error("nothing detected")
    override suspend fun updateToolFromToolBuildAndDetected(current: InstalledTool, toolBuild: ToolBuild, detected: DetectedToolInstance?): InstalledTool = error("nothing detected")
    override suspend fun createInstalledTool(
      detected: DetectedToolInstance, availableTool: AvailableTool, product: AvailableVersion?, channel: AvailableBuild?,
    ): InstalledTool = error("nothing detected")
  }
}
