package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.serialization.Serializable

/**
 * A JetBrains account signed in on the local side, with its authorization, handed to the agent.
 */
@Serializable
data class JBAccountData(
  val account: JetBrainsAccount,
  val authorization: String,
)
