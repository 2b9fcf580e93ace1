package com.jetbrains.toolbox.rpc.compatibility

/**
 * Object holding the token that indicates the RPC compatibility version.
 */
object RpcCompatibilityInfo {
    /**
     * Token identifying the compatible RPC version.
     */
    const val TOKEN = "d8bb4b06873c66ba6fb561da76c4863d40db89e3dbc4acb70b5351b4fd2f2267"
}
