/*
 * Implements the client side of the tool manipulation RPC interface as a nested stub class whose
 * only constructor state is the nullable serviceId. Each override does no work itself: it builds a
 * separate numbered block object from this stub and the call's arguments, runs it through
 * withContext under the stub's service scope, and returns whatever that block yields.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import kotlinx.coroutines.withContext
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.internal.createServiceScope

/**
 * RPC service for tool manipulation. Its generated stub runs the suspending calls
 * (uninstall, skip, update and downgrade checks, and the revealed notification)
 * in a context derived from the stub's own service scope.
 */
@Rpc
public interface ToolManipulationService {

    public class `$rpcServiceStub`(
        private val serviceId: Long?,
    ) : ToolManipulationService {

        /**
         * The UninstallResultDto produced by the block is returned unchanged; channelId is only
         * forwarded.
         */
        public override suspend fun canUninstall_BZ_RX3Y(channelId: String): UninstallResultDto {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub3(this@`$rpcServiceStub`, channelId))
        }

        /**
         * Both channelId and buildNumber go to the block; the call returns Unit once it finishes,
         * and an exception thrown inside the block surfaces from this call through withContext.
         */
        public override suspend fun skipUpdate_SxFGQPE(channelId: String, buildNumber: String) {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub20(this@`$rpcServiceStub`, channelId, buildNumber))
        }

        public override suspend fun canUpdateToSkipped_BZ_RX3Y(channelId: String): PreInstallCheckResultDto {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub5(this@`$rpcServiceStub`, channelId))
        }

        public override suspend fun updateToSkipped_BZ_RX3Y(channelId: String) {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub23(this@`$rpcServiceStub`, channelId))
        }

        /**
         * Like the skipped-update check, this yields a PreInstallCheckResultDto straight from its
         * block.
         */
        public override suspend fun canDowngrade_BZ_RX3Y(channelId: String): PreInstallCheckResultDto {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub1(this@`$rpcServiceStub`, channelId))
        }

        public override suspend fun downgrade_BZ_RX3Y(channelId: String) {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub7(this@`$rpcServiceStub`, channelId))
        }

        /**
         * This call takes a toolId rather than a channelId, but forwards it the same way.
         */
        public override suspend fun revealed_Z186_xA(toolId: String) {
            return withContext(createServiceScope(this), ToolManipulationServiceRpcServiceStub19(this@`$rpcServiceStub`, toolId))
        }
    }
}
