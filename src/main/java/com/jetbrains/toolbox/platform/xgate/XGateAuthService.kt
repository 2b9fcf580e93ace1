package com.jetbrains.toolbox.platform.xgate

import io.ktor.http.Url

/**
 * Signs the user in to a service behind the authentication gateway and hands back its access token.
 */
interface XGateAuthService {
  fun getServiceUrl(): Url

  /** Returns the access token for [serviceId]. */
  suspend fun authenticate(serviceId: String): String
}
