/*
 * Loads the bundled list of third-party libraries once at construction and opens their project or
 * license pages through the OS integration manager.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.manager.OSIntegrationManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class ThirdPartyLibrariesViewModel(private val osIntegrationManager: OSIntegrationManager) {
    val state: ThirdPartyLibrariesUiState

    init {
        val thirdPartyLibrariesStream = Thread.currentThread().contextClassLoader.getResourceAsStream("third-party-libraries.json")
        // A missing resource yields an empty list rather than an error, while malformed JSON
        // throws from the constructor. use closes the stream either way.
        val thirdPartyLibraries = thirdPartyLibrariesStream?.use { Json.decodeFromStream(ListSerializer(ThirdPartyLibrary.serializer()), it) } ?: emptyList()
        state = ThirdPartyLibrariesUiState(thirdPartyLibraries)
    }

    fun openRepository(thirdPartyLibrary: ThirdPartyLibrary) {
        // Empty URLs are ignored, so a library without a link opens nothing.
        if (thirdPartyLibrary.url.isNotEmpty()) {
            osIntegrationManager.openUrl(thirdPartyLibrary.url)
        }
    }

    fun openLicense(thirdPartyLibrary: ThirdPartyLibrary) {
        if (thirdPartyLibrary.licenseUrl.isNotEmpty()) {
            osIntegrationManager.openUrl(thirdPartyLibrary.licenseUrl)
        }
    }
}
