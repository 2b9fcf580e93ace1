/*
 * Resolves the JetBrains Account OAuth endpoints and client id. fetchOAuthUrls picks the config
 * URL, downloads the XML under a hidden progress and hands the bytes to getOAuthUrlFromConfig,
 * which reads the authEndpoint and tokenEndpoint elements. Snapshot builds may override the URL
 * and client id from internal self settings. Other builds always use fixed public values.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.io.use

import org.tinylog.kotlin.Logger

class JetBrainsAccountConfig(private val progressManager: ProgressManager,
                             private val settingsManager: SettingsManager,
                             private val downloadManager: DownloadManager) {

  private val fallbackUrls: JBAAuthUrls = JBAAuthUrls("https://oauth.account.jetbrains.com")

  fun getFallbackUrls(): JBAAuthUrls = fallbackUrls

  suspend fun fetchOAuthUrls(): JBAAuthUrls {
    val jbaConfigUrl = getJBAConfigUrl()
    Logger.debug("Downloading JBA config from $jbaConfigUrl")

    val session = downloadManager.createSession()

    // use closes the progress whether the block returns or throws, so a failed download still ends
    // it.
    return progressManager.createProgress(trl(""), ActionProgress.ProgressType.HIDDEN, true, 1L).use {
      val (result, data) = session.getAsync(jbaConfigUrl, 10 * 1024L, it)
      if (result !is DownloadResult.Downloaded) {
        // error throws IllegalStateException, so any result other than Downloaded aborts the
        // fetch.
        error("Failed to download JBA config from $jbaConfigUrl. ${result}")
      }
      getOAuthUrlFromConfig(data)
    }
  }

  private fun getJBAConfigUrl(): String {
    if (Build.isSNAPSHOT) {
      // The cast assumes the settings value is a SelfSettings and throws ClassCastException
      // otherwise. A null jetbrains_account leaves the override null.
      val config = (settingsManager.settings.value as SelfSettings).internal.jetbrains_account

      val configUrl = config?.config_url

      // A null or empty override falls through to the public URL.
      if (!configUrl.isNullOrEmpty()) {
        Logger.warn("Using internal JBA config URL: $configUrl")
        return configUrl
      }
    }

    return "https://www.jetbrains.com/config/JetBrainsAccount.xml"
  }

  fun getOAuthClientId(): String {
    if (Build.isSNAPSHOT) {
      val config = (settingsManager.settings.value as SelfSettings).internal.jetbrains_account

      val clientId = config?.oauth2_client_id
      if (!clientId.isNullOrEmpty()) {
        return clientId
      }
    }

    return "toolbox"
  }


  fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
    val docFactory = DocumentBuilderFactory.newInstance()
    // Keep the parser from resolving external entities of the downloaded document
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val docBuilder = docFactory.newDocumentBuilder()
    runCatching {
      val doc = ByteArrayInputStream(data).use { input -> docBuilder.parse(input) }
      // If either element is absent, item(0) is null and reading textContent throws, which
      // runCatching turns into the parse error below.
      val checkAuth = doc.getElementsByTagName("authEndpoint").item(0).textContent
      val checkToken = doc.getElementsByTagName("tokenEndpoint").item(0).textContent
      if (checkAuth != null && checkToken != null) {
        return JBAAuthUrls(checkAuth, checkToken)
      }
    }.onFailure { e ->
      errorResult("Failed to parse JetBrains account config ${e.message}", e)
    }

    // Reached when parsing succeeded but a text value was null. errorResult does not return
    // normally here, since the function ends on it with no return.
    errorResult("No OAuth2 URL found")
  }
}
