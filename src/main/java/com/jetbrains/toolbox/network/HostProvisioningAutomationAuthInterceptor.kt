/*
 * Reads the current automation credentials on each request. If there are none, or the request goes
 * to a different origin, the request passes through unchanged.
 */
package com.jetbrains.toolbox.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Automation <token>` only to requests going to the configured TBE base URL.
 */
class HostProvisioningAutomationAuthInterceptor(
  private val credentials: HostProvisioningAutomationCredentials,
) : AuthInterceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val creds = credentials.current() ?: return chain.proceed(request)

    val tbeUrl = creds.tbeBaseUrl
    // Origin means scheme, host and port together; HttpUrl gives the effective port, so https on
    // 443 matches an implicit default.
    val sameOrigin = request.url.scheme == tbeUrl.scheme
                     && request.url.host == tbeUrl.host
                     && request.url.port == tbeUrl.port

    if (!sameOrigin) {
      return chain.proceed(request)
    }

    // Existing values are removed first so caller-set headers never go out alongside the token;
    // the email header is sent only on the desired-state path.
    val updated = request.newBuilder()
      .removeHeader("Authorization")
      .removeHeader("X-IDES-USER-EMAIL")
      .apply {
        header("Authorization", "Automation ${creds.automationToken}")
        if (request.url.encodedPath == "/api/host-provisioning/v1/desired-state") {
          header("X-IDES-USER-EMAIL", creds.userEmail)
        }
      }
      .build()
    return chain.proceed(updated)
  }
}
