package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import okio.Path.Companion.toPath
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

private fun createLinuxToolRunningStatusChecker(
    scope: Scope,
    parametersHolder: ParametersHolder
): LinuxToolRunningStatusChecker {
    // Throwing NoBeanDefFoundException makes a lookup on another OS fail as if no definition were
    // registered, rather than building a checker for the wrong platform.
    if (!scope.get<OS.Type>().isLinux) throw NoBeanDefFoundException("Only available on Linux")
    return LinuxToolRunningStatusChecker(
        fileSystem = scope.get()
    )
}

private fun createMacOsToolRunningStatusChecker(
    scope: Scope,
    parametersHolder: ParametersHolder
): MacOsToolRunningStatusChecker {
    // Same guard as the Linux checker, so this checker only resolves when the OS type reports
    // isMac.
    if (!scope.get<OS.Type>().isMac) throw NoBeanDefFoundException("Only available on macOS")
    return MacOsToolRunningStatusChecker(
        fileSystem = scope.get(),
        plistResolver = scope.get()
    )
}

private fun createWindowsToolRunningStatusChecker(
    scope: Scope,
    parametersHolder: ParametersHolder
): WindowsToolRunningStatusChecker {
    // Same guard, so this checker only resolves when the OS type reports isWindows.
    if (!scope.get<OS.Type>().isWindows) throw NoBeanDefFoundException("Only available on Windows")
    return WindowsToolRunningStatusChecker()
}


/**
 * Unlike the running-status checkers, this has no OS guard and resolves on any platform.
 */
private fun createLinuxDesktopFileScanner(
    scope: Scope,
    parametersHolder: ParametersHolder
): LinuxDesktopFileScanner {
    return LinuxDesktopFileScanner(
        fileSystem = scope.get()
    )
}


private fun createLocalToolPathManager(
    scope: Scope,
    parametersHolder: ParametersHolder
): LocalToolPathManager {
    return LocalToolPathManagerImpl(
        localToolPathProviders = scope.getAll(),
        settingsManager = scope.get(),
        numberOfPathsToKeep = if (scope.get<OS.Type>() == OS.Type.Mac) 2 else 1,
        coroutineScope = scope.get()
    )
}

private fun createLocalToolScanner(scope: Scope, parametersHolder: ParametersHolder): LocalToolScanner {
    return when (scope.get<OS.Type>()) {
        OS.Type.Mac -> {
            // On macOS the tool files live inside the .app bundle
            LocalToolScannerImpl(
                fileSystem = scope.get(),
                baseProductInfoPath = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
                baseBuildFilePath = "Contents".toPath().resolve("Resources").resolve("build.txt"),
                baseIgnoreFilePath = "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"),
                workingCopyManager = scope.get(),
                applicationPathFilter = { it.name.endsWith(".app") }
            )
        }

        else -> {
            // No applicationPathFilter is passed here, so the scanner's own default applies and
            // the metadata files sit directly in the tool directory.
            LocalToolScannerImpl(
                fileSystem = scope.get(),
                baseProductInfoPath = "product-info.json".toPath(),
                baseBuildFilePath = "build.txt".toPath(),
                baseIgnoreFilePath = ".toolbox-ignore".toPath(),
                workingCopyManager = scope.get()
            )
        }
    }
}

private fun createLocalToolProvider(
    scope: Scope,
    parametersHolder: ParametersHolder
): LocalToolProvider = LocalToolProviderImpl(
    localToolScanner = scope.get(),
    localToolPathManager = scope.get()
)

private fun createLicenseAgreementManager(
    scope: Scope,
    parametersHolder: ParametersHolder
): LicenseAgreementManager {
    return LicenseAgreementManagerImpl(scope.get<StorageManager>().storage)
}

private fun createChannelFileHelper(
    scope: Scope,
    parametersHolder: ParametersHolder
): ChannelFileHelper {
    return ChannelFileHelperImpl(
        channelDirectory = scope.get(qualifier = named("channelDirectory")),
        serializersModule = scope.get(qualifier = named("channelSerializers")),
        fileSystem = scope.get(),
    )
}

private fun createPreinstalledChannelFileHelper(
    scope: Scope,
    parametersHolder: ParametersHolder
): PreinstalledChannelFileHelper {
    return PreinstalledChannelFileHelperImpl(
        preinstalledChannelDirectory = scope.get(qualifier = named("preinstalledChannelDirectory")),
        fileSystem = scope.get()
    )
}
