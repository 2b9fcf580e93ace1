package com.jetbrains.toolbox.rpc.compatibility

/**
 * `RpcCompatibilityInfo` is an object that provides compatibility information related to the remote procedure calls (RPC) API.
 *
 * Constants:
 * - `TOKEN`: The compatibility information related to the RPC.
 */
object RpcCompatibilityInfo {

  /**
   * Represents a compatibility token which is used to verify if the binary compatibility of the API
   * has been maintained.
   */
  const val TOKEN = "e926b2e06a169eecd075c9d567ee9571c72c5ccb5bcf134b1d4f9a70b70035e3"
}
