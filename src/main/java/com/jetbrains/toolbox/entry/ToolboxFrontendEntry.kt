package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.desktop.SystemTheme
import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import java.io.IOException
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.rpc.krpc.client.KrpcClient
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Entry point of the frontend process (`--frontend`): a UI process that mirrors the store of the
 * running backend over the frontend socket ([FrontendLauncher] serves it while the internal setting
 * allows a frontend process) and shows its windows. It reads the settings the backend keeps, and
 * ends when the backend closes the socket.
 */
object ToolboxFrontendEntry {

  /** Returns true once the backend has closed the socket, null on failure. */
  @JvmStatic
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader): Boolean? {
    return try {
      Build.isAgent = false
      CommonApplicationSetup.setupSystemProperties()
      JBRSetup.setupJBR()
      // tinylog and Koin find the program's classes through the context class loader.
      Thread.currentThread().contextClassLoader = this.javaClass.classLoader

      val commandLine = CommandLine(args)
      val buildMetadata = BuildMetadata.loadFromDisk()
      val bootstrapLogger = AppBootstrapLogger(
        commandLine = commandLine,
        logsDirectory = logsDirectory,
        buildMetadata = buildMetadata,
      )
      Thread.setDefaultUncaughtExceptionHandler { _, exception ->
        bootstrapLogger.error(exception, "")
      }

      val settingsStorage = SettingsStorage(
        filePath = StandardPaths.toolboxDataLocation.resolve(".settings.json"),
        filesystem = FileSystem.SYSTEM,
      )
      val settings = MutableStateFlow(settingsStorage.readSettings(false))
      bootstrapLogger.defaultLogLevel = settings.value.advanced.logLevel ?: Build.defaultLogLevel
      bootstrapLogger.info("pid: ${ProcessHandle.current().pid()}")

      val connection = try {
        SocketChannel.open(FrontendConstants.getSocketAddress())
      } catch (e: IOException) {
        Logger.error(e, "No running Toolbox App serves the frontend at ${FrontendConstants.getSocketPath()}")
        return null
      }

      val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
      val transport = FrontendSocketTransport(connection, appScope.coroutineContext)
      val rpcClient = FrontendRpcClient(rpcClientConfig { serialization { json() } }, transport)
      val isDarkTheme = MutableStateFlow(
        when (settings.value.ui.theme) {
          Theme.System -> SystemTheme.currentIsDark
          Theme.Dark -> true
          Theme.Light -> false
        }
      )

      val initialModule = module {
        single<CoroutineContext>(named("raw")) { appScope.coroutineContext }
        single<CoroutineScope>(named("raw")) { appScope }
        single<SettingsManager> { FrontendSettingsManager(settings) }
        single<ThemeManager> { FrontendThemeManager(isDarkTheme) }
        single<KrpcClient> { rpcClient }
      }

      val koin = createToolboxApplication(commandLine, buildMetadata, listOf(initialModule)).koin
      // The frontend shows a window for each dialog the backend asks for.
      koin.get<CoroutineScope>().launch { koin.get<FrontendWindowWorker>().workerLoop() }

      // Without the backend there is nothing to mirror: the process ends with it.
      runBlocking { transport.coroutineContext.job.join() }
      Logger.info("The backend closed the frontend socket")
      true
    } catch (t: Throwable) {
      t.printStackTrace()
      null
    }
  }
}
