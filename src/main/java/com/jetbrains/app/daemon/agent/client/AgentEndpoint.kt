package com.jetbrains.app.daemon.agent.client

/** Where a deployed agent listens over TCP (its REST or RPC side). */
data class AgentEndpoint(val address: String, val port: Int)
