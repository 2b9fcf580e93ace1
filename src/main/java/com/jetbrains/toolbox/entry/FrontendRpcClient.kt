/*
 * A frontend kRPC client: an InitializedKrpcClient built from a given config and transport, adding
 * no behaviour.
 */
package com.jetbrains.toolbox.entry

import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.client.InitializedKrpcClient

class FrontendRpcClient(
  config: KrpcConfig.Client,
  transport: KrpcTransport,
) : InitializedKrpcClient(config, transport)
