package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import okio.Path.Companion.toPath
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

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
