/*
 * Builds a Firefox native-messaging manifest in the same way as the Chrome creator, but keeps only
 * allowed entries whose whole text matches an extension id pattern.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.FirefoxManifest
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer
import kotlin.text.Regex

class FirefoxManifestCreator(private val metadataProvider: ManifestMetadataProvider, private val settingsManager: SettingsManager): ManifestCreator {

    private val extensionIdRegex = Regex("\\{[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}}|[a-f0-9]{40}@temporary-addon")

    override fun createManifest(): FirefoxManifest {
        val localAllowedOrigins = (settingsManager.settings.value as SelfSettings).internal.allowedBrowserExtensions

        return FirefoxManifest(
            metadataProvider.appId,
            "JetBrains Toolbox Native Messaging Proxy",
            metadataProvider.executablePath.toString(),
            "stdio",
            localAllowedOrigins.filter { it.isFirefoxExtension() })
    }

    override val serializer: KSerializer<FirefoxManifest> = FirefoxManifest.serializer()

    private fun String.isFirefoxExtension(): Boolean {
        return this.matches(extensionIdRegex)
    }
}
