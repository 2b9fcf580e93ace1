/*
 * Decides whether a downloaded plugin zip may be trusted. Checksums are only enforced when the
 * configured server host falls inside the cloud domain; any other host skips the check. In cloud
 * mode, the zip's SHA-512 must equal one of the hashes the feed lists for that plugin id.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.security.sha512
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider

import java.net.URI

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class EnterprisePluginVerifier(
    private val fileSystem: FileSystem,
    private val feedProvider: FeedProvider,
    private val configManager: EnterpriseConfigManager
) : IntelliJPluginVerifier {

    private val DEFAULT_IDES_CLOUD_DOMAIN = ".jetbrains-ide-services.com"

    override fun verifyZippedPlugin(
        path: Path,
        pluginId: PluginId
    ): IntelliJPluginVerifier.Result {
        val idesServerUrl = configManager.config.value?.machineConfig?.tbeServerUrl?.let { URI.create(it) }
        // With no configured server URL, the plugin is rejected outright rather than skipped.
        if (idesServerUrl == null) {
            return IntelliJPluginVerifier.Result.Failure
        }

        // The environment variable, when set, replaces the default domain.
        val idesCloudDomain = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN

        // This is a suffix match: with domain ".example.com", host "a.example.com" counts as cloud
        // but "example.com" does not. A URI without a host counts as non-cloud.
        val isCloudDeployment = idesServerUrl.host?.endsWith(idesCloudDomain) ?: false

        if (!isCloudDeployment) {
            Logger.debug("Running outside of cloud, skipping checksum verification for plugin $pluginId")
            return IntelliJPluginVerifier.Result.Skipped
        }

        Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin $pluginId")
        // A plugin missing from the feed's hash map fails in cloud mode.
        val pluginChecksums = feedProvider.feed.value
            .enterprisePluginHashes[pluginId]
            ?: return IntelliJPluginVerifier.Result.Failure

        return try {
            val pluginZipChecksum = fileSystem.sha512(path).toHexString()

            // The comparison is exact, and okio hex strings are lowercase, so feed hashes must be
            // lowercase to match.
            if (pluginChecksums.contains(pluginZipChecksum)) {
                IntelliJPluginVerifier.Result.Success
            } else {
                IntelliJPluginVerifier.Result.Failure
            }
        } catch (e: Exception) {
            // Read or hashing errors, such as a missing file, become Failure instead of
            // propagating.
            Logger.error(e, "TBE plugin checksum calculation has ended with error")
            IntelliJPluginVerifier.Result.Failure
        }
    }
}
