package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import java.nio.file.Path

class ThirdPartyLibrariesViewModel(private val wellKnownPaths: WellKnownPaths) {

    /**
     * Read on first access; if the file check throws, the next access retries.
     */
    val state by lazy { ThirdPartyLibrariesUiState(thirdPartyLibraries = loadThirdPartyLibraries(licensesDir())) }

    private fun licensesDir(): Path {
        val appDir = wellKnownPaths.applicationDir.toNioPath()
        return when (Os.current) {
            // On Mac the licenses sit under Contents in the application dir.
            Os.Mac -> appDir.resolve("Contents").resolve("licenses")
            Os.Linux, Os.Windows -> {
                appDir.resolve("licenses")
            }
        }
    }
}
