/*
 * Starts the client's server in a launched coroutine and passes its address to refreshAll.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.CoroutineLauncher

internal fun ItemCacheManager.startPluginsProxy() {
  CoroutineLauncher.instance.launch {
    refreshAll(addr = clientFor().startServer())
  }
}
