/*
 * Declares a remote contract for changing installed tools, along with a client-side implementation
 * of it. Installing names a tool by id plus version and build strings. Update, uninstall and
 * cancel name a channel id, and updateAll takes no target. The two can-methods return a
 * PreInstallCheckResultDto for the matching action, but nothing in the interface makes a caller
 * run the check before acting.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import kotlinx.coroutines.withContext
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.createServiceScope

/*
 * RPC service for installing, updating, uninstalling and cancelling tools, with
 * pre-install and pre-update checks. The generated stub runs every call inside the
 * context of a service scope created from the stub itself.
 */
@Rpc
public interface ToolManipulationService {

    /**
     * Unlike the channel-based methods below, this one identifies its target by tool id plus
     * version and build strings, and canInstall takes the same three arguments.
     */
    public suspend fun install(toolId: String, stableVersionName: String, latestBuildNumber: String)

    public suspend fun canInstall(toolId: String, stableVersionName: String, latestBuildNumber: String): PreInstallCheckResultDto

    public suspend fun update(channelId: String)

    public suspend fun canUpdate(channelId: String): PreInstallCheckResultDto

    public suspend fun updateAll()

    public suspend fun uninstall(channelId: String)

    public suspend fun cancel(channelId: String)

    /**
     * Each override runs its matching block call inside withContext, so the suspending caller
     * resumes only once that block finishes and then gets the block's result.
     */
    public class `$rpcServiceStub`() : ToolManipulationService {
        // Inside the withContext lambda, a plain this would be the coroutine scope, so the
        // labelled this picks the stub, while createServiceScope(this) is evaluated outside the
        // lambda and receives the stub.
        override suspend fun install(
            toolId: String,
            stableVersionName: String,
            latestBuildNumber: String
        ): Unit = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.installBlock(toolId, stableVersionName, latestBuildNumber) }

        override suspend fun canInstall(
            toolId: String,
            stableVersionName: String,
            latestBuildNumber: String
        ): PreInstallCheckResultDto = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.canInstallBlock(toolId, stableVersionName, latestBuildNumber) }


        override suspend fun update(channelId: String): Unit = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.updateBlock(channelId) }

        override suspend fun canUpdate(channelId: String): PreInstallCheckResultDto = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.canUpdateBlock(channelId) }

        override suspend fun updateAll(): Unit = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.updateAllBlock() }

        override suspend fun uninstall(channelId: String): Unit = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.uninstallBlock(channelId) }

        override suspend fun cancel(channelId: String): Unit = withContext(createServiceScope(this)) { this@`$rpcServiceStub`.cancelBlock(channelId) }

    }
}
