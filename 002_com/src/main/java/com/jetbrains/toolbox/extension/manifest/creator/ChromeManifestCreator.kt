package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.ChromeManifest
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer

class ChromeManifestCreator(private val metadataProvider: ManifestMetadataProvider, private val settingsManager: SettingsManager): ManifestCreator {
    override fun createManifest(): ChromeManifest {
        // The cast throws if the settings are not SelfSettings; settings are read on each call, so
        // the next manifest reflects later changes.
        val localAllowedOrigins = (settingsManager.settings.value as SelfSettings).internal.allowedBrowserExtensions

        // Arguments follow the ChromeManifest constructor order; an empty filtered list still
        // yields a manifest.
        return ChromeManifest(
            metadataProvider.appId,
            "JetBrains Toolbox Native Messaging Proxy",
            metadataProvider.executablePath.toString(),
            "stdio",
            localAllowedOrigins.filter { it.isChromeExtension() })
    }

    override val serializer: KSerializer<ChromeManifest> = ChromeManifest.serializer()

    private fun String.isChromeExtension(): Boolean {
        return startsWith("chrome-extension://")
    }
}
