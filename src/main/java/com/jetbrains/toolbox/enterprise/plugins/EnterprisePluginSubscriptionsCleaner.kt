/*
 * Deletes the enterprise plugin-subscriptions file of an IntelliJ-based tool instance, finding it
 * through the path resolver. Channels without IntelliJ data are skipped, as are paths the resolver
 * cannot produce.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsCleaner(
    private val fileSystem: FileSystem,
    private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver
) {
    suspend fun removePluginSubscriptions(
        toolInstance: ToolInstance
    ) {
        toolInstance.channel.intellij ?: return
        val tbeSubscriptionPath = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance)
            ?: return
        try {
            // The file is deleted only when it exists, so removing twice is harmless.
            if (fileSystem.exists(tbeSubscriptionPath)) {
                fileSystem.delete(tbeSubscriptionPath)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Can't remove plugin subscriptions file for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        }
    }
}
