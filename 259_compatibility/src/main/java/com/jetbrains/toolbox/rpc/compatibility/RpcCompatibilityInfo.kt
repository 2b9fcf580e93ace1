package com.jetbrains.toolbox.rpc.compatibility

/**
 * Holds the token identifying the RPC protocol compatibility.
 */
object RpcCompatibilityInfo {
    /**
     * Compile-time constant, so callers inline it; recompile them after any change.
     */
    const val TOKEN = "ce0999cf20bf68cbcedfa718465f16bdab62512fa8cf7eb838c6270a31ee38cd"
}
