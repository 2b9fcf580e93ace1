package com.jetbrains.toolbox.rpc

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * The Koin qualifier of the agent version string that this build connects to.
 */
val agentVersionName: Qualifier = named("agentVersion")

/**
 * The agent version a handshake demands: a snapshot build pairs only with the agent built from
 * the same artifacts ([artifactsHash]); a release build with [latestAgentVersion] or newer.
 */
fun Boolean.strictAgentVersion(artifactsHash: String, latestAgentVersion: String): String =
  if (this) artifactsHash else latestAgentVersion
