package com.jetbrains.toolbox.entry

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.ea.HeadlessExceptionReporter
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.interop.processRunnerModule
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.machineId
import com.jetbrains.toolbox.osIntegrationManagerModule
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rpc.agentVersionName
import com.jetbrains.toolbox.rpc.strictAgentVersion
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.userIdOnMachine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

internal val rpcAgentVersionModule = module {
  // Qualified by agentVersionName, so lookups must pass that same qualifier.
  single(agentVersionName) {
    Build.isSNAPSHOT.strictAgentVersion("d8bb4b06873c66ba6fb561da76c4863d40db89e3dbc4acb70b5351b4fd2f2267", "3.7.2.87231")
  }
}

/**
 * Builds the application's Koin container: the bootstrap module, the start-up values of this
 * process (command line, plugin API class loader, paths, coroutine contexts with the entity store),
 * and the feature modules.
 */
object ToolboxContainerCreator {

  /**
   * The container of a normal start: every feature module of [mainModule] joins it.
   * With [submitExceptionsToAnalyzer], errors logged from here on are submitted without a UI.
   */
  fun createFullToolboxContainer(
    bootstrap: Module,
    commandLine: CommandLine,
    pluginApiClassLoader: ClassLoader,
    additionalKoinModules: List<Module>,
    submitExceptionsToAnalyzer: Boolean,
  ): Koin {
    val modules = mutableListOf(
      bootstrap,
      applicationModule(commandLine, pluginApiClassLoader),
      eaModule,
      rpcAgentVersionModule,
      mainModule,
      // Empty unless the TBE test access is switched on.
      tbeTestAccess,
    )
    if (submitExceptionsToAnalyzer) {
      modules += module {
        single<HeadlessExceptionReporter>(createdAtStart = true) {
          HeadlessExceptionReporter(get(), get<SettingsManager>().settings, get<CoroutineScope>())
        }
      }
    }
    // Later modules may override earlier definitions (tests pass theirs here).
    modules += additionalKoinModules
    return startKoin { modules(modules) }.koin
  }

  /**
   * The container of an install-mode start (and of a start that meets a running Agent): only what
   * the OS integration needs, so no worker, window or server of the full container starts.
   */
  fun createToolboxInstallModeContainer(
    bootstrap: Module,
    commandLine: CommandLine,
  ): Koin {
    return startKoin {
      modules(
        bootstrap,
        applicationModule(commandLine, Thread.currentThread().contextClassLoader),
        settingsModule,
        appKeychainModule,
        processRunnerModule,
        // The shell environment the Linux integration reads (shellModule's launcher manager needs the tool manager).
        module { single { ShellEnvironmentImpl(coroutineScope = get()) } bind ShellEnvironment::class },
        dotDesktopFilesModule,
        osIntegrationManagerModule,
      )
    }.koin
  }

  internal fun applicationModule(commandLine: CommandLine, pluginApiClassLoader: ClassLoader): Module = module {
    single<CommandLine> { commandLine }
    single<ClassLoader>(named("plugin-api-classloader")) { pluginApiClassLoader }

    single<Clock> { Clock.System }
    // Older parts of the program still take the clock of kotlinx-datetime's compatibility API.
    single<kotlinx.datetime.Clock> { kotlinx.datetime.Clock.System }
    single<Os> { Os.current }
    // The older parts of the program ask for the OS type of common.platform.
    single<OS.Type> { OS.type }
    single<CpuArch> { CpuArch.current }
    single<BuildNumber> { Build.buildNumber }
    // The agreement's preference and registry keys and its resource file, as the entry's own app
    // module registers them; the agreement manager and the exception submitter read them.
    single<EuaConfig> {
      EuaConfig(
        javaPrefsKeyName = "eua_accepted_version",
        registryKeyName = "JetBrains.Accepted.eua",
        fileName = "eua.html",
        isEap = Build.isEAP,
      )
    }

    single<okio.Path>(named("storage")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json") }
    single<okio.Path>(named("accounts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("accounts.json") }
    single<okio.Path>(named("cacerts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("cacerts") }
    single<okio.Path>(named("channelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("channels") }
    single<okio.Path>(named("preinstalledChannelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("preinstalled-channels") }
    single<okio.Path>(named("applicationState")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.json") }
    single<okio.Path>(named("imageCache")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt") }
    single<okio.Path>(named("imageCacheDir")) { get<WellKnownPaths>().toolboxDataLocation }
    single<okio.Path>(named("portsDirectory")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("ports") }
    single<java.nio.file.Path>(named("cache-dir-nio")) { get<WellKnownPaths>().toolboxCacheLocation.toNioPath() }
    single<java.nio.file.Path>(named("rhizome")) { get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome").toNioPath() }

    single<okio.Path>(named("log")) { logsDirectory.resolve("toolbox.latest.log") }
    single<okio.Path>(named("log-dir")) { logsDirectory }
    single<String>(named("log-prefix")) { "toolbox" }
    single<String>(named("userId")) { userIdOnMachine() }
    single<String>(named("machineId")) { machineId() }

    // The raw context has no entity store; everything else runs in the store's context too. A
    // failing child cancels none of its siblings; the install-mode container has no error reporter.
    single<CoroutineContext>(named("raw")) {
      SupervisorJob() + Dispatchers.IO + (getOrNull<CoroutineExceptionHandler>() ?: EmptyCoroutineContext)
    }
    single<CoroutineScope>(named("raw")) { CoroutineScope(get<CoroutineContext>(named("raw"))) }
    single<CoroutineContext>(named("rhizome")) {
      initializeKernel(get<CoroutineScope>(named("raw")), getAll<EntityType<*>>(), get<java.nio.file.Path>(named("rhizome")))
    }
    single<CoroutineContext> { get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome")) }
    single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }
  }
}
