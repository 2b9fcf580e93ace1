/*
 * Registers a Koin worker whose coroutine launches fillAvailableMcpServers, filling the bundled
 * templates without blocking module setup.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.platform.koin.worker
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.dsl.module

val mcpBuiltinModule: Module = module {
  worker(name = "mcpBuiltinCoroutines") {
    launch {
      fillAvailableMcpServers()
    }
  }
}
