package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.onProxyAuth(proxy: ProxyContext, host: Ref.ObjectRef<String?>, port: Ref.ObjectRef<Int?>) {
    proxy.client.apiClient().connect("${host.element}:${port.element}")
}
