/*
 * State a caller sees for adding one key: an id, the key path, a replaceable environment map and a
 * cancel hook.
 */
package com.jetbrains.toolbox.openssh.runner

interface SshAddContext {
    val id: String
    val keyPath: String
    var environment: Map<String, String>
    fun cancel()
}
