/*
 * Koin module that binds the agent concurrent-connection controller interface to its
 * implementation.
 */
package com.jetbrains.toolbox.rpc.concurrentConnection

import com.jetbrains.toolbox.agent.AgentConcurrentConnectionController
import com.jetbrains.toolbox.rpc.AgentConcurrentConnectionControllerImpl
import org.koin.dsl.module

val agentConcurrentConnectionModule = module {
  // Koin creates one shared instance on first request and returns it for every lookup of the
  // interface.
  single<AgentConcurrentConnectionController> { AgentConcurrentConnectionControllerImpl() }
}
