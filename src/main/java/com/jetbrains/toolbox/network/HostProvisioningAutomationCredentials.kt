/*
 * Credentials are held in an AtomicReference, so reads from interceptor threads see the latest
 * value; null means no credentials.
 */
package com.jetbrains.toolbox.network

import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl

class HostProvisioningAutomationCredentials {
  data class Credentials(
    val tbeBaseUrl: HttpUrl,
    val automationToken: String,
    val userEmail: String
  )

  private val state = AtomicReference<Credentials?>(null)

  internal fun current(): Credentials? = state.get()
}
