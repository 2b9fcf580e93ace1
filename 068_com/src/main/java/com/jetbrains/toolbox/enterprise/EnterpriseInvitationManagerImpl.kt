/*
 * Handles protocol links that carry a config URL by downloading a machine config suggestion twice
 * and publishing it on a signal only when both downloads agree. handle refuses the link when an
 * admin-level config already exists, then passes the link's config parameter to readAndValidate.
 * read fetches that URL with a trust manager that checks no certificates and parses the bytes.
 * readWithCertificatesValidation then fetches a config from the parsed server URL, trusting
 * platform certificates plus the parsed trust store. Most failures log, show an error notification
 * and yield null.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.CertificateManager
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class EnterpriseInvitationManagerImpl(
  private val settingsManager: SettingsManager,
  private val enterpriseConfig: EnterpriseConfigManagerImpl,
  private val notifications: Notifications
) : EnterpriseInvitationManager, ProtocolHandler {
  companion object {
    /**
     * 1048576 bytes, passed as the size argument of every getAsync call in this class.
     */
    private const val MB = 1048576L

    // Each blob is a chain of length-prefixed encrypted entries; the first length is given separately.
    private fun unpackStrings(
      target: Array<String?>,
      start: Int,
      blob: String,
      firstLength: Int,
      key: Int,
      shortMask: Int,
      masks: IntArray
    ): Int {
      // Index of the next free slot in target; it is returned so collect can chain several blobs
      // into one array.
      var count = start
      // Starts at -1 so the increment at the top of the loop lands on 0 for the first entry, and
      // later steps over each length character.
      var position = -1
      var chunkLength = firstLength
      while (true) {
        position++
        target[count++] = decrypt(key, shortMask, masks, blob.substring(position, position + chunkLength))
        position += chunkLength
        // For example, with firstLength 3 and a blob of three characters, one length character of
        // code 2 and two more characters, the first pass reads 0..3, the next reads 4..6, and
        // position 6 reaches the end.
        if (position >= blob.length) return count
        // The character right after an entry holds the next entry's length as its character code.
        chunkLength = blob[position].code
      }
    }

    /**
     * Each character is XORed with key XOR masks[i % 7], so the mask cycles every seven
     * characters, and index 8 uses masks[1]. A one-character entry is XORed with shortMask before
     * that. The result is interned.
     */
    private fun decrypt(key: Int, shortMask: Int, masks: IntArray, text: String): String {
      val chars = text.toCharArray()
      // entries shorter than two characters get an extra mask first
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
      }
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    @Suppress("UNCHECKED_CAST")
    private fun collect(vararg parts: (Array<String?>, Int) -> Int, size: Int): Array<String> {
      val target = arrayOfNulls<String>(size)
      var next = 0
      for (part in parts) {
        next = part(target, next)
      }
      return target as Array<String>
    }

    /**
     * Two blobs with the same masks but different keys fill one 37-entry table, which the instance
     * methods index by position.
     */
    private val STRINGS: Array<String> = collect(
      { target, start -> unpackStrings(target, start, "", 50, 126, 0x3b, intArrayOf(26, 30, 11, 54, 86, 119, 59)) },
      { target, start -> unpackStrings(target, start, "", 47, 15, 0x3b, intArrayOf(26, 30, 11, 54, 86, 119, 59)) },
      size = 37
    )

    private val MISMATCH_LOG_PARTS: Array<String> = collect(
      { target, start -> unpackStrings(target, start, "", 23, 24, 0x53, intArrayOf(49, 80, 68, 91, 121, 59, 83)) },
      size = 3
    )

    private val READ_CONTEXT_STRINGS: Array<String> = collect(
      { target, start -> unpackStrings(target, start, "", 3, 105, 0x4e, intArrayOf(123, 25, 3, 85, 119, 103, 78)) },
      size = 2
    )

    private val VALIDATION_CONTEXT_STRINGS: Array<String> = collect(
      { target, start -> unpackStrings(target, start, "", 3, 90, 8, intArrayOf(12, 15, 36, 112, 24, 125, 8)) },
      size = 2
    )

    /**
     * Returned by toString of the trust manager built in read.
     */
    private val TRUST_MANAGER_DESCRIPTION: String =
      decrypt(50, 0x64, intArrayOf(16, 49, 17, 51, 32, 113, 100), "")
  }

  override fun canHandle(uri: URI): Boolean {
    // Both the host and the path prefix are compared against entries of the string table.
    return uri.host == STRINGS[14] && uri.path.startsWith(STRINGS[23])
  }

  override suspend fun handle(uri: URI) {
    // A user-level suggestion is not offered when an admin-level config is present; the user gets
    // an error message instead.
    if(enterpriseConfig.hasAdminLevelConfig) {
      notifications.showErrorMessage(i18n.tr(STRINGS[17]))
      return
    }

    val query = uri.parseQuery()

    val cfg = query[STRINGS[13]]
    // A link without the config parameter is dropped silently, with no notification.
    if (cfg == null) return
    val suggestion = readAndValidate(cfg) ?: return
    Logger.info(STRINGS[22])
    // Emits to every subscriber of candidateUserConfig.
    _candidateUserConfig(suggestion)
  }

  /**
   * Emitting side is kept private; outside code only subscribes through the slot.
   */
  private val _candidateUserConfig = Signal<ToolboxEnterpriseMachineConfigSuggestion>()
  val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
    get() = _candidateUserConfig.slot


  /**
   * Runs read, then readWithCertificatesValidation on its result. Either step returning null ends
   * the flow with null.
   */
  suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    val candidate = read(configURL) ?: return null
    val suggestion = readWithCertificatesValidation(candidate) ?: return null

    // Only the server URL and trust store are compared. Other fields may differ, and the server's
    // copy is the one returned.
    if (suggestion.config.tbeServerUrl != candidate.config.tbeServerUrl || suggestion.config.httpsTrustStore != candidate.config.httpsTrustStore) {
      Logger.info {
        MISMATCH_LOG_PARTS[0] + candidate.config + MISMATCH_LOG_PARTS[1] + suggestion.config + MISMATCH_LOG_PARTS[2]
      }
      notifications.showErrorMessage(i18n.tr(STRINGS[1]))
      return null
    }

    return suggestion
  }

  private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    Logger.info(STRINGS[25] + configURL)
    // Accepts any server certificate; the downloaded config is fetched again below with its own trust store
    val downloadManager = DownloadManagerImpl(settingsManager, object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        val trustManager: X509TrustManager = object : X509TrustManager {
          override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          }

          override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          }

          override fun getAcceptedIssuers(): Array<X509Certificate> {
            return emptyArray()
          }

          override fun toString(): String {
            return TRUST_MANAGER_DESCRIPTION
          }

        }

        // The protocol name comes from a table entry. The key manager is built with null arguments
        // and is paired with the accept-all trust manager above.
        val sslContext = SSLContext.getInstance(READ_CONTEXT_STRINGS[0])
        sslContext.init(
          arrayOf(TlsUtil.newKeyManager(null, null)),
          arrayOf(trustManager),
          SecureRandom()
        )

        return  CertificateManagerContext(
          sslContext.socketFactory,
          trustManager
        )
      }
    })
    // URLs starting with a given table entry are refused in non-snapshot builds. This is checked
    // before any download and shows no notification.
    if (configURL.startsWith(STRINGS[33]) && !Build.isSNAPSHOT) {
      Logger.info(STRINGS[11])
      return null
    }

    val session = downloadManager.createSession()
    // The bytes are used only when the status is Downloaded.
    val (mandatoryStatus, mandatoryBytes) = session.getAsync(configURL, MB, null)
    if (mandatoryStatus !is DownloadResult.Downloaded) {
      Logger.warn(STRINGS[3] + configURL + STRINGS[18] + mandatoryStatus)
      notifications.showErrorMessage(i18n.tr(STRINGS[10]))
      return null
    }
    Logger.debug(STRINGS[20] + configURL)


    try {
      val config = TbeMachineConfigFactory.fromConfigData(mandatoryBytes)
      return ToolboxEnterpriseMachineConfigSuggestion(config, mandatoryBytes)
    } catch (e: Throwable) {
      Logger.error(STRINGS[15] + configURL + STRINGS[9] + e.message, e)
      notifications.showErrorMessage(i18n.tr(STRINGS[31]))
      return null
    }
  }

  private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
    val machineConfig = suggestion.config
    Logger.info(STRINGS[2] + machineConfig)

    // currentContext builds a fresh trust manager on each call. It trusts the platform
    // certificates plus those listed in the config from the first download.
    val downloadManager = DownloadManagerImpl(settingsManager, object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        val flowGuard = EnterpriseApplicationHandler.flowGuard()
        val trustedCertificates = machineConfig.httpsTrustStore
        val trustManager = HandshakeCertificates.Builder().apply {
          addPlatformTrustedCertificates()
          for (certificate in trustedCertificates) {
            addTrustedCertificate(certificate)
            if (flowGuard != null) break
          }
        }.build().trustManager()

        val sslContext = SSLContext.getInstance(VALIDATION_CONTEXT_STRINGS[0])
        sslContext.init(
          arrayOf(TlsUtil.newKeyManager(null, null)),
          arrayOf(trustManager),
          SecureRandom()
        )

        return  CertificateManagerContext(
          sslContext.socketFactory,
          trustManager
        )
      }
    })

    val session = downloadManager.createSession()
    val tbeServerUrl = machineConfig.tbeServerUrl
    val (mandatoryStatus, mandatoryBytes) = session.getAsync(tbeServerUrl.trimEnd('/') + STRINGS[32], MB, null)
    if (mandatoryStatus !is DownloadResult.Downloaded) {
      Logger.error(STRINGS[30] + tbeServerUrl + STRINGS[29] + mandatoryStatus)
      // The server URL is passed to the translated message as an argument.
      notifications.showErrorMessage(i18n.tr(STRINGS[5], machineConfig.tbeServerUrl))
      return null
    }
    Logger.debug(STRINGS[19] + machineConfig)


    try {
      val config = TbeMachineConfigFactory.fromConfigData(mandatoryBytes)
      // The server's config replaces the link's one; readAndValidate then compares the two.
      return ToolboxEnterpriseMachineConfigSuggestion(config, mandatoryBytes)
    } catch (e: Throwable) {
      Logger.error(STRINGS[12] + tbeServerUrl + STRINGS[9] + e.message, e)
      notifications.showErrorMessage(i18n.tr(STRINGS[4]))
      return null
    }
  }
}
