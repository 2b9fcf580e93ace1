package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Remembers, for the life of the program, the SSH passwords the user typed, per environment and
 * host, so later prompts of the same environment are answered without asking.
 */
class SshPasswordStore {
  private val passwords = MutableStateFlow(emptyMap<DevEnvironmentId, Map<String, String>>())

  fun getPassword(id: DevEnvironmentId, host: String): String? = passwords.value[id]?.get(host)

  fun storePassword(id: DevEnvironmentId, host: String, password: String) {
    passwords.update { it + (id to (it[id].orEmpty() + (host to password))) }
  }

  /** Forgets every password of the environment. */
  fun forgetPassword(id: DevEnvironmentId) {
    passwords.update { it - id }
  }

  /** Whether the environment has a stored password. */
  fun getState(id: DevEnvironmentId): StateFlow<Boolean> = passwords.mapState { !it[id].isNullOrEmpty() }
}
