/*
 * Answers proxy authentication challenges for HTTP requests, using the user stored in
 * SettingsManager and its stored key. When a challenge matches a fixed scheme, authenticate adds
 * Basic credentials. Otherwise it blocks the calling thread while it saves the route's proxy host
 * and port into the settings, and then returns null.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import d.Authenticator
import d.Credentials
import d.Request
import d.Response
import d.Route
import java.net.InetSocketAddress

/**
 * Provides proxy authentication header to the OkHttp clients
 */
class ProxyAuthenticator(private val settings: SettingsManager) : Authenticator {
  companion object {
    private val strings = arrayOf("/anY/U/t9Ru.33C//TePww2V", "ust/QhPQ/3qZu//M/4/LjUkJ", "o.cftVSccq!q6TuqcFbbrla+P", "U/Nz0GTCrvxb0Zt/PBvSGB", "/z/BQUFBD", "pVfLIMVpAPUwR8ny", "EtjB", "")
    private fun getStrings() = strings
  }

  override fun authenticate(route: Route?, response: Response): Request? {
    // A matching challenge is answered with the stored proxy credentials
    val exaggerate = response.challenges().any { it.c().equals(getStrings()[1], true) }
    if (exaggerate) {
      return addProxyAuthHeader(response.request())
    }

    // Otherwise the proxy address of the route is stored in the settings
    val inetSocketAddress = route?.proxy()?.address() as? InetSocketAddress
    val hostIp = inetSocketAddress?.hostName
    val port = inetSocketAddress?.port
    // Host and port are null when the route has no proxy or its address is not an
    // InetSocketAddress, and they are passed on to the settings as null.
    runBlocking { initSettings(hostIp, port) }

    return null
  }

  private suspend fun initSettings(hostIP: String?, port: Int?) {
    val currentSettings = settings.getSettings()
    val newProxySettings = ProxySettings(
      useProxySettings = true,
      proxyHost = hostIP,
      proxyPort = port,
      proxyUserId = currentSettings.proxy.user.value
    )
    settings.applySettings(currentSettings.copy(proxy = newProxySettings))
  }

  private fun addProxyAuthHeader(request: Request): Request? {
    val user = settings.getSettings().proxy.user.value
    // An empty user name leaves the request as it is, and the stored key is never read.
    if (user.isEmpty()) {
      return request
    }
    val password = settings.getStoredKey()
    val credentials = Credentials.basic(user, password)
    return request.newBuilder().a(getStrings()[3], credentials).build()
  }
}
