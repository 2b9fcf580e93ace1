package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** A server certificate that is not trusted, shown to the user to accept or reject. */
data class CertificateTrustRequest(
  val id: String,
  /** The distinguished name of the certificate's owner. */
  val subject: String,
  /** The distinguished name of the certificate's issuer. */
  val issuer: String,
  val validFrom: String,
  val validTo: String,
  val sha256fingerprint: String,
)

/**
 * Keeps the untrusted certificates waiting for the user's decision. Prompts are off until enabled
 * (for a request that may meet an unknown certificate); while they are off, new requests are
 * dropped.
 */
interface UntrustedCertificateHandler {
  val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>>

  fun setCertificatePromptsEnabled(enabled: Boolean)

  /** Queues [request] for the user, once per request id. */
  fun addPrompt(request: CertificateTrustRequest)

  fun removePrompt(request: CertificateTrustRequest)
}

class UntrustedCertificateHandlerImpl : UntrustedCertificateHandler {
  private val prompts = MutableStateFlow<List<CertificateTrustRequest>>(emptyList())
  override val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>> = prompts.asStateFlow()

  @Volatile
  private var enabled = false

  override fun setCertificatePromptsEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  override fun addPrompt(request: CertificateTrustRequest) {
    if (!enabled) return
    prompts.update { current -> if (current.any { it.id == request.id }) current else current + request }
  }

  override fun removePrompt(request: CertificateTrustRequest) {
    prompts.update { current -> current.filterNot { it.id == request.id } }
  }
}
