/*
 * Reads the bundled third-party library list once, on first access to state, from a licenses
 * folder whose location depends on the OS. The two open methods send a library's repository or
 * license link to the url handler.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.integration.UrlHandler
import java.nio.file.Path

/**
 * [wellKnownPaths] defaults to the paths the application binds, so the screen can make one from the url handler alone.
 */
class ThirdPartyLibrariesViewModel(private val urlHandler: UrlHandler, private val wellKnownPaths: WellKnownPaths = StandardPaths) {

    /**
     * Lazy, so the JSON file is read only on first access; if loading throws, nothing is stored
     * and the next access tries again.
     */
    val state by lazy { ThirdPartyLibrariesUiState(thirdPartyLibraries = loadThirdPartyLibraries(licensesDir())) }

    private fun licensesDir(): Path {
        val appDir = wellKnownPaths.applicationDir.toNioPath()
        // For example, appDir/Contents/licenses on Mac and appDir/licenses on Linux and Windows.
        return when (Os.current) {
            Os.Mac -> appDir.resolve("Contents").resolve("licenses")
            Os.Linux, Os.Windows -> {
                appDir.resolve("licenses")
            }
        }
    }

    fun openRepository(thirdPartyLibrary: ThirdPartyLibrary) {
        // An empty url means no link is known, so the request is ignored.
        if (thirdPartyLibrary.url.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.url)
        }
    }

    fun openLicense(thirdPartyLibrary: ThirdPartyLibrary) {
        // Same empty-link rule as openRepository.
        if (thirdPartyLibrary.licenseUrl.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.licenseUrl)
        }
    }
}
