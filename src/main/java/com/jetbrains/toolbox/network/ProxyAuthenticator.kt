/*
 * OkHttp proxy authenticator. On OkHttp's preemptive challenge it attaches Basic credentials from
 * settings. On a real challenge it asks the UI for credentials and returns null, which makes
 * OkHttp stop retrying that request.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager
import java.net.InetSocketAddress
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ProxyAuthenticator(private val settings: SettingsManager, private val credentialsPrompt: (String) -> Unit) : Authenticator {

  override fun authenticate(route: Route?, response: Response): Request? {
    // OkHttp sends a synthetic "OkHttp-Preemptive" challenge before it opens a proxy tunnel.
    val isPreemptive = response.challenges().any { "OkHttp-Preemptive".equals(it.scheme, ignoreCase = true) }
    if (isPreemptive) {
      return addProxyAuthorizationHeader(response.request)
    }

    val socketAddress = route?.proxy?.address() as? InetSocketAddress
    // When the route or address is missing, this gives "null:null".
    val hostAndPort = "${socketAddress?.hostName}:${socketAddress?.port}"
    credentialsPrompt(hostAndPort)
    return null
  }

  private fun addProxyAuthorizationHeader(request: Request): Request {
    val proxyUsername = settings.settings.value.proxy.auth.username
    // An empty username leaves the request without a Proxy-Authorization header.
    if (proxyUsername.isEmpty()) return request

    val credential = Credentials.basic(proxyUsername, settings.proxyPassword)
    return request.newBuilder().header("Proxy-Authorization", credential).build()
  }

}
