/*
 * Emits host:port through the proxy authenticator's settings emitter when invoked.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ProxyAuthenticatorRunner(
    private val proxyAuthenticator: ProxyAuthenticator,
    private val host: Ref.ObjectRef<String>,
    private val port: Ref.ObjectRef<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both references are read at call time, and a null port yields text like "host:null".
        proxyAuthenticator.settings.emitter.emit("${host.element}:${port.element}")
    }
}
