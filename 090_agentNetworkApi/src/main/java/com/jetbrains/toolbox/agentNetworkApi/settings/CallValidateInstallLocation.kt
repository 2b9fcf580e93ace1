package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import kotlinx.rpc.RpcCall

/**
 * Sends the validateInstallLocation call through this stub's RPC client and returns its result.
 */
public suspend fun SettingsService.`$rpcServiceStub`.callValidateInstallLocation(value: String): DirectoryValidationErrorDto {
    val __call = RpcCall(
        SettingsService.`$rpcServiceStub`,
        "validateInstallLocation",
        SettingsService.`$rpcServiceStub`.`validateInstallLocation$rpcMethod`(
            value = value
        ),
        __rpc_stub_id
    )

    // The declared return type fixes what the client call yields, here
    // DirectoryValidationErrorDto, so both must change together.
    return __rpc_client.call(__call)
}
