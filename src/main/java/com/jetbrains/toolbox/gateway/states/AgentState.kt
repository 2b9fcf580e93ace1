package com.jetbrains.toolbox.gateway.states

/**
 * The state of the Toolbox agent of an environment, as the connection to it goes.
 */
interface AgentState {
  /**
   * The deployment waits for something the user has to give; [details] tells what is known so
   * far, if anything.
   */
  class RequestDetails(val details: () -> Any?) : AgentState
}

enum class StandardAgentState : AgentState {
  NoAgent,
  Disconnected,
  Connecting,
  Connected,
  Error,
}
