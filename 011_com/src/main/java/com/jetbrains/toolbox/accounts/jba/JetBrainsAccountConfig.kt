/*
 * Resolves the JetBrains Account OAuth endpoints and client id. fetchOAuthUrls picks a config URL,
 * downloads it and hands the bytes to getOAuthUrlFromConfig, which reads the authEndpoint and
 * tokenEndpoint elements from the XML. Snapshot builds can override the config URL and the client
 * id from internal settings; other builds use fixed defaults.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.SettingsManager
import org.tinylog.kotlin.Logger
import javax.xml.parsers.DocumentBuilderFactory

class JetBrainsAccountConfig(private val settingsManager: SettingsManager, private val downloadManager: BasicDownloadManager) {

  /**
   * Lets callers work without a downloaded config; the token refresher uses it as its fallback.
   */
  val fallbackUrls = JBAAuthUrls("https://oauth.account.jetbrains.com")

  suspend fun fetchOAuthUrls(): JBAAuthUrls {
    val jbaConfigUrl: String = getJBAConfigUrl()
    Logger.debug("Downloading JBA config from $jbaConfigUrl")
    val downloadSession = downloadManager.createSession()
    // Passes 10 * 1024 = 10240 bytes as the size limit; any result other than Downloaded goes
    // through error, so the caller gets an exception rather than the fallback URLs.
    val (downloadResult, stream) = downloadSession.getAsync(url = jbaConfigUrl, fileSizeLimit = 10 * 1024)
    return when (downloadResult) {
      is DownloadResult.Downloaded -> getOAuthUrlFromConfig(data = stream)
      else -> error("Failed to download JBA config from $jbaConfigUrl. $downloadResult")
    }
  }

  private fun getJBAConfigUrl(): String {
    if (Build.isSNAPSHOT) {
      val customUrl = settingsManager.settings.value.internal.jetbrains_account?.config_url
      // A null or empty setting falls through to the public config URL, as does every non-snapshot
      // build.
      if (!customUrl.isNullOrEmpty()) {
        Logger.warn("Using internal JBA config URL: $customUrl")
        return customUrl
      }
    }
    return "https://www.jetbrains.com/config/JetBrainsAccount.xml"
  }

  fun getOAuthClientId(): String {
    if (Build.isSNAPSHOT) {
      val customClientId = settingsManager.settings.value.internal.jetbrains_account?.oauth2_client_id
      if (!customClientId.isNullOrEmpty()) {
        return customClientId
      }
    }
    return "toolbox"
  }

  fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
    val dbf = DocumentBuilderFactory.newInstance()
    // downloaded XML must not resolve external entities or DTDs
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    dbf.isExpandEntityReferences = false
    val db = dbf.newDocumentBuilder()
    try {
      val document = data.inputStream().use { db.parse(it) }
      // If an element is missing, item(0) returns null and the textContent access throws; the
      // catch below turns that into an error result.
      val authEndpoint = document.getElementsByTagName("authEndpoint").item(0).textContent
      val tokenEndpoint = document.getElementsByTagName("tokenEndpoint").item(0).textContent
      if (authEndpoint != null && tokenEndpoint != null) {
        return JBAAuthUrls(authUrl = authEndpoint, tokenUrl = tokenEndpoint)
      }
    }
    catch (t: Throwable) {
      errorResult(message = "Failed to parse JetBrains account config ${t.message}", e = t)
    }
    errorResult("No OAuth2 URL found")
  }
}
