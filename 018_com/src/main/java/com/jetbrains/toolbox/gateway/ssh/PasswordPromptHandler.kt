/*
 * Answers password prompts found in output, keyed by environment and the captured user/host. It
 * tries a stored password first, then asks the user, and keeps any non-empty answer.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import org.tinylog.kotlin.Logger

class PasswordPromptHandler(
  private val passwordStore: SshPasswordStore,
  private val shouldAskForPassword: Boolean,
  private val userInput: UserInput
) : PromptHandler {

  override suspend fun onData(str: String, id: DevEnvironmentId): String? {
    val match = PASSWORD_REGEX.find(str)

    // Output with no password prompt yields null, meaning no answer is given.
    match ?: return null

    if (!shouldAskForPassword) {
      Logger.warn("Environment $id shouldn't ask for password. Denying the request")
      // A refusal returns an empty string, not null.
      return ""
    }

    val userHost = match.groupValues[1]
    val password = passwordStore.getPassword(id, userHost)

    if (password != null) return password
    val inputFromUser = userInput.ask(str)

    // An empty answer is returned but not stored, so the next prompt asks the user again.
    if (inputFromUser.isNotEmpty()) passwordStore.storePassword(id, userHost, inputFromUser)

    return inputFromUser
  }


  companion object {
    // Matches password prompts such as "user@host's password:", capturing the user/host part
    private val PASSWORD_REGEX = Regex("([a-zA-Z0-9\\-_@.()]*)('s)?\\s*[pP]assword:")

  }
}
