/*
 * Decides whether a zipped plugin may be accepted. When the enterprise server's host is outside
 * the cloud domain, every plugin is accepted. Inside it, the archive's SHA-512 must match one of
 * the hashes the feed lists for that plugin id. A missing config, server URL or hash list rejects
 * the plugin.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.extensions.toHex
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
    ): Boolean {
        val config = configManager.config.value ?: return false
        val tbeServerUrl = config.machineConfig?.tbeServerUrl ?: return false
        val uri = URI.create(tbeServerUrl) ?: return false
        // The cloud domain comes from the IDES_CLOUD_DOMAIN environment variable, falling back to
        // the default when the variable is unset.
        val idesCloudDomain = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN;
        // This is a plain suffix test: with the default, host "a.jetbrains-ide-services.com"
        // counts as cloud. A URI without a host counts as outside the cloud.
        val isRunningInCloud = uri.host?.endsWith(idesCloudDomain) ?: false
        if (!isRunningInCloud) {
            Logger.debug("Running outside of cloud, skipping checksum verification for plugin $pluginId")
            return true
        }

        Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin $pluginId")

        // A plugin with no entry in the feed is rejected even in cloud mode.
        val checksums = feedProvider.feed.value.enterprisePluginHashes[pluginId] ?: return false
        return try {
            val zipChecksum = fileSystem.sha512(path).toHex()
            checksums.contains(zipChecksum)
        } catch (e: Exception) {
            Logger.error(e, "TBE plugin checksum calculation has ended with error")
            false
        }
    }
}
