package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import kotlin.time.TimeSource
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val osIntegrationManagerModule = module {
    // Registered under the concrete class and bound to OSIntegrationManager, so UrlHandler (which
    // asks for the Impl) and LocalDesktopManager (which asks for the interface) get the same
    // single instance.
    single<OSIntegrationManagerImpl> {
        // The Path is looked up by the "log" qualifier, and every OS variant gets that same
        // directory.
        val logsDir = get<Path>(named("log"))
        // This branches on OS.type directly, while RemoteOs below uses the OS.Type from the
        // container. The when is exhaustive, so adding an OS.Type value fails compilation until it
        // is handled here.
        when (OS.type) {
            OS.Type.Windows -> {
                OSIntegrationManagerWindows(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    processRunner = get(),
                )
            }

            OS.Type.Linux -> {
                OSIntegrationManagerLinux(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    shellEnvironment = get(),
                    dotDesktopAccessor = get(),
                    updateIconCache = get(named("updateIconCache")),
                    processRunner = get(),
                )
            }

            OS.Type.Mac -> {
                OSIntegrationManagerMac(
                    fileSystem = get(),
                    commandLine = get(),
                    coroutineScope = get(),
                    logFile = logsDir,
                    shellEnvironment = get(),
                    processRunner = get(),
                )
            }
        }
    }.bind<OSIntegrationManager>()
}

private val lazyCoreModule: Module = module {
    single<LocalDesktopManagerImpl> {
        LocalDesktopManagerImpl(get<OSIntegrationManager>())
    }.bind<LocalDesktopManager>()

    single<UrlHandler> { UrlHandlerImpl(osIntegrationManager = get<OSIntegrationManagerImpl>()) }
    single<ExitTrigger> { ExitTriggerImpl(get()) }
    single<I18nManagerImpl> { I18nManagerImpl(get(), get()) }.binds(arrayOf(I18nManager::class, I18n::class))
    // Marks come from the injected Clock, so elapsed-time checks follow whatever Clock is
    // registered.
    single<TimeSource.WithComparableMarks> {
        get<Clock>().asTimeSource()
    }
    // The scheduler is bound by platformBackgroundTaskSchedulerModule (platform.backgroundTaskScheduler).
    single<RemoteOs> {
        // Each OS.Type maps one-to-one to the RemoteOs value used on the feed side.
        when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Mac -> RemoteOs.MacOs
            OS.Type.Linux -> RemoteOs.Linux
        }
    }
    single<SignatureManager> { SignatureManager() }
}

private val eagerCoreModule: Module = module {
}

val coreModule: Module = module {
    includes(osIntegrationManagerModule)
    includes(lazyCoreModule)
    includes(eagerCoreModule)
    includes(eagerCoreInitializerModules.toList())
    includes(lazyCoreInitializerModules.toList())
}
