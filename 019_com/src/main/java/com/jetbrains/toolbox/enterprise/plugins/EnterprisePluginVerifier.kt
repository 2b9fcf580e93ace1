/*
 * Checks a downloaded plugin zip against SHA-512 checksums from the feed, but only in cloud
 * deployments. It first reads the server URL from the enterprise config. It treats the deployment
 * as cloud only when that URL's host ends with the cloud domain. If so, it hashes the file and
 * looks for the hex digest among the hashes the current feed lists for the plugin id. A non-cloud
 * host yields Skipped; a missing URL, a missing hash list, a mismatch or a hashing exception
 * yields Failure.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.security.sha512
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.tools.PluginId
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.text.toHexString

/**
 * Implementation of Toolbox IntellijPluginVerifier, compares the SHA-512 checksum of a downloaded plugin archive
 * with the checksums known from the feed. Verification happens only in cloud-based deployments; outside of the
 * cloud it is skipped.
 */
class EnterprisePluginVerifier(
    private val fileSystem: FileSystem,
    private val feedProvider: FeedProvider,
    private val configManager: EnterpriseConfigManager
) : IntelliJPluginVerifier {
    /**
     * Used when the IDES_CLOUD_DOMAIN environment variable is unset; with endsWith and the leading
     * dot, only subdomains match, not a host equal to the bare domain.
     */
    private val DEFAULT_IDES_CLOUD_DOMAIN = ".jetbrains-ide-services.com"

    /**
     * Performs verification of a .zip archive containing a plugin.
     */
    override fun verifyZippedPlugin(
        path: Path,
        pluginId: PluginId
    ): IntelliJPluginVerifier.Result {
        // A malformed URL string makes URI.create throw here, outside the try below, so that
        // exception reaches the caller instead of becoming Failure.
        val idesServerUrl = configManager.config.value
            ?.machineConfig?.tbeServerUrl
            ?.let { URI.create(it) }
            ?: return IntelliJPluginVerifier.Result.Failure

        val currentCloudHost = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN
        // A URI with no parsed host, such as a bare name without a scheme, gives null and is
        // treated as non-cloud, so the result is Skipped.
        val isCloudDeployment = idesServerUrl.host?.endsWith(currentCloudHost) ?: false

        if (!isCloudDeployment) {
            Logger.debug("Running outside of cloud, skipping checksum verification for plugin $pluginId")
            return IntelliJPluginVerifier.Result.Skipped
        }

        Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin $pluginId")

        // The cast expects the current feed to be a FeedV2WithSource; any other feed type throws
        // ClassCastException.
        val feed = feedProvider.feed.value as FeedV2WithSource
        val knownChecksumsForPlugin = feed.enterprisePluginHashes[pluginId] ?: return IntelliJPluginVerifier.Result.Failure

        // compute the pluginZipChecksum value
        return try {
            // The feed entries must use the same hex form as toHexString, which emits lowercase by
            // default, or contains finds no match.
            val downloadedZipFileSHA512 = fileSystem.sha512(path).toHexString()
            val matchingHashExists = knownChecksumsForPlugin.contains(downloadedZipFileSHA512)
            if (matchingHashExists) IntelliJPluginVerifier.Result.Success else IntelliJPluginVerifier.Result.Failure
        } catch (e: Exception) {
            Logger.error(e, "TBE plugin checksum calculation has ended with error")
            return IntelliJPluginVerifier.Result.Failure
        }
    }
}
