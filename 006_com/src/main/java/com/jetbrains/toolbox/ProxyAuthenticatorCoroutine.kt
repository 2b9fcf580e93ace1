package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Sends the proxy host and port as "host:port" to the proxy reply channel of the [ProxyAuthenticator].
 */
internal suspend fun CoroutineScope.proxyAuthenticatorCoroutine(
    proxyAuthenticator: ProxyAuthenticator,
    hostRef: Ref.ObjectRef<String>,
    portRef: Ref.ObjectRef<Int>
) {
    val reply = proxyAuthenticator.settings.proxyReplyChannel()
    reply.send("${hostRef.element}:${portRef.element}")
}
