package com.jetbrains.toolbox.httpserver

import com.jetbrains.toolbox.CoroutineLauncher

/**
 * Launches a coroutine that applies the current state of the service's holder to the service.
 */
suspend fun ProxyService.startProxy() {
    CoroutineLauncher.launch {
        ProxyService.apply(this@startProxy, ProxyService.holder(this@startProxy).state())
    }
}
