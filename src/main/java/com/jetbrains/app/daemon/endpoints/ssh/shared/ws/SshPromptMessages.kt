package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What ssh, run by the daemon, asks the user while it connects. Each request carries the id its
 * [PromptResponse] names.
 */
@Serializable
sealed interface PromptRequest {
  val promptId: String

  @Serializable
  @SerialName("password")
  data class PasswordPrompt(override val promptId: String, val originalPrompt: String, val host: String) : PromptRequest

  @Serializable
  @SerialName("fingerprint")
  data class FingerprintPrompt(
    override val promptId: String,
    val originalPrompt: String,
    val host: String,
    val fingerprint: String,
  ) : PromptRequest

  @Serializable
  @SerialName("passphrase")
  data class PassphrasePrompt(override val promptId: String, val originalPrompt: String, val privateKeyPath: String) : PromptRequest

  @Serializable
  @SerialName("generic")
  data class GenericPrompt(override val promptId: String, val originalPrompt: String) : PromptRequest

  /** Whether the key at [keyPath] should be added to the ssh agent. */
  @Serializable
  @SerialName("sshAdd")
  data class SshAddPrompt(override val promptId: String, val keyPath: String) : PromptRequest
}

/** The prompt [promptId] is no longer waiting for an answer. */
@Serializable
data class PromptCancel(val promptId: String)

@Serializable
sealed interface PromptError {
  /** The answer to [promptId] was refused; [message] says why. */
  @Serializable
  @SerialName("auth")
  data class AuthError(val promptId: String, val message: String) : PromptError

  /** Adding the key at [keyPath] to the ssh agent failed with [error]. */
  @Serializable
  @SerialName("sshAdd")
  data class SshAddError(val keyPath: String, val error: String) : PromptError
}

@Serializable
sealed interface PromptEvent {
  @Serializable
  @SerialName("request")
  data class PromptRequestEvent(val request: PromptRequest) : PromptEvent

  @Serializable
  @SerialName("cancel")
  data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent

  @Serializable
  @SerialName("error")
  data class PromptErrorEvent(val error: PromptError) : PromptEvent
}

@Serializable
sealed interface PromptAnswer {
  /** [action] is "answer", "cancel" or "skip"; [answer] is empty unless it is "answer". */
  @Serializable
  @SerialName("auth")
  data class AuthAnswer(val action: String, val answer: String) : PromptAnswer

  @Serializable
  @SerialName("fingerprint")
  data class FingerprintAnswer(val accepted: Boolean) : PromptAnswer

  @Serializable
  @SerialName("sshAdd")
  data class SshAddAnswer(val add: Boolean) : PromptAnswer
}

/** The user's answer to the prompt [promptId]. */
@Serializable
data class PromptResponse(val promptId: String, val answer: PromptAnswer)

/** What the daemon reports on a connection's event stream: its prompts. */
@Serializable
data class SshEventMessage(val event: PromptEvent)
