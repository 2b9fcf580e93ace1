/*
 * Koin module whose eagerly created Job launches fillAvailableMcpServers in the injected
 * CoroutineScope when the container starts.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpBuiltinModule = module {
  single<Job>(named("mcpBuiltinCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().launch {
      fillAvailableMcpServers()
    }
  }
}
