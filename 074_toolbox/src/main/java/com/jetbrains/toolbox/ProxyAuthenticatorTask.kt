/*
 * Suspending task that dispatches the proxy host and port, as host:port text, to the authenticator
 * settings' connection events.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

suspend fun ProxyAuthenticatorTask(
    connectionScope: CoroutineScope,
    proxyAuthenticator: ProxyAuthenticator,
    host: Ref.ObjectRef<String?>,
    port: Ref.ObjectRef<Int?>
) {
    val settings = proxyAuthenticator.settings
    // A host or port still null in its reference appears as the text null.
    val details = "${host.element}:${port.element}"
    settings.connectionEvents().dispatch(details)
}
