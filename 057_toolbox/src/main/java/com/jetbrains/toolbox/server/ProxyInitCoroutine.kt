package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.Background

// Reloads the proxy from its source on the background scheduler.
internal fun IntelliJPluginsProxy.proxyInitCoroutine() {
  Background.schedule {
    update(source.load())
  }
}
