/*
 * Answers a token request from a local IntelliJ instance with the enterprise account's access
 * token. handleCommand runs only while the enterprise config is present. It checks the request's
 * token against the locally detected items, fetches a token only on a match, and POSTs the JSON
 * result to the callback URL the request supplied. Failures along the way are logged and turned
 * into an Error response or dropped, never thrown to the caller.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.parseIntelliJLocalAddress
import com.jetbrains.toolbox.util.firstNotNull

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

class EnterpriseIntelliJAuthManager(
  val locals: LocalApplications,
  val accountManager: AccountManager,
  val config: EnterpriseConfigManager,
  val downloadManager: DownloadManager
) {
  /**
   * encodeDefaults makes properties left at their default values still appear in the JSON posted
   * to the callback.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
  }

  /**
   * Returns without doing anything when no config is loaded; otherwise the work runs on the
   * Default dispatcher under a named coroutine.
   */
  suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
    if (config.solidConfig.value == null) return
    withContext(Dispatchers.Default + CoroutineName(strings[11])) {
      handleCommandImpl(request)
    }
  }

  /**
   * A request whose token matches no local item gets no callback at all, not even an Error
   * response.
   */
  private suspend fun handleCommandImpl(request: EnterpriseIntelliJAuthRequest) {
    val requestValid = isTokenRequestValid(request)
    if (requestValid) {
      val response = grabEnterpriseToken()
      deliverResponse(request, response)
    }
  }

  /**
   * Checks the request's token against the tokens of the locally discovered IntelliJ items.
   */
  private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
    if (config.solidConfig.value == null) return false

    // Waits for the first scan so that a request arriving at startup is not rejected against a
    // list that is still empty.
    locals.awaitInitialDetection()
    val items = locals.localItems.value
    // any stops at the first match. Items whose address cannot be parsed count as non-matching.
    val matched = items
      .any { localItem ->
        (parseIntelliJLocalAddress(localItem)?.let { it.token == request.token } ?: false)
          .also { matched ->
            if (matched) {
              Logger.debug(strings[0] + localItem)
            }
          }

      }
    if (!matched) Logger.debug(strings[8] + request.token + strings[22] + items.size + strings[19])
    return matched
  }

  /**
   * Never throws: every failure, including the timeout, is caught and becomes an Error response
   * that carries the exception message.
   */
  internal suspend fun grabEnterpriseToken(): EnterpriseIntelliJAuthResponse {
    try {
      val enterprise = accountManager.enterprise
      // Waits up to 30 * 1000 = 30000 ms for the first non-null active account. A timeout yields
      // null, which the elvis turns into an IllegalStateException.
      val account = withTimeoutOrNull(30 * 1000L) {
        enterprise.activeAccount.firstNotNull()
      } ?: throw IllegalStateException(strings[9])
      val token = enterprise.getToken(account.id)
      return EnterpriseIntelliJAuthResponse.Success(token.accessToken, token.expiresAt)
    } catch (e: Throwable) {
      Logger.warn(e, strings[2] + e.message)
      return EnterpriseIntelliJAuthResponse.Error(strings[16] + e.message)
    }
  }

  /**
   * Sends the response to the caller's callbackUrl and authenticates with the request's
   * callbackToken. Delivery is attempted once; errors are only logged.
   */
  private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
    try {
      val body = json.encodeToString(resData).toRequestBody(strings[18].toMediaType())
      val request = Request.Builder()
        .post(body)
        .url(req.callbackUrl)
        .header(strings[23], Build.userAgent)
        .header(strings[21], req.callbackToken)
        .header(strings[4], strings[15])
        .build()

      // Each delivery opens a new download session and uses its HTTP client.
      val queryCall = downloadManager.createSession().httpClient.newCall(request)
      val response = queryCall.await()
      if (response.isSuccessful) {
        Logger.info(strings[13])
      } else response.use {
        Logger.info(strings[6] + request.url + strings[1] + it.code + strings[14] + it.body?.use { it.charStream().readText() })
      }
    } catch (e: Throwable) {
      Logger.warn(e, strings[20] + e.message)
    }
  }

  companion object {
    /**
     * Filled once when the companion initialises. Every log message, header name and media type in
     * the class is an index into this table.
     */
    private val strings: Array<String> = decodeStrings()

    // Unpacks the string table from the packed literals, chunk by chunk.
    private fun decodeStrings(): Array<String> {
      // Holds 24 entries, filled in order as index advances chunk by chunk.
      val table = Array(24) { "" }
      var index = 0
      var packed = ""
      var length = "".length
      var chunkLength = '&'.code
      var pos = -1
      outer@ while (true) {
        var key = 30
        pos++
        var chunk = packed.substring(pos, pos + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decode(key, toChars(chunk))
          if (stage == 0) {
            table[index++] = decoded
            pos += chunkLength
            if (pos < length) {
              chunkLength = packed[pos].code
            } else {
              return table
            }
          } else {
            table[index++] = decoded
            pos += chunkLength
            if (pos < length) {
              chunkLength = packed[pos].code
              continue@outer
            }
            packed = ""
            length = "".length
            chunkLength = 11
            pos = -1
          }
          // Later chunks are decoded with key 110 instead of the initial 30.
          key = 110
          pos++
          chunk = packed.substring(pos, pos + chunkLength)
          stage = 0
        }
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with 0x34 before decode applies its own masks.
        chars[0] = (chars[0].code xor 0x34).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7. For example, index 8 gives 8 % 7 = 1, so mask 46, and
        // with key 30 the applied value is 30 xor 46 = 48.
        val mask = when (i % 7) {
          0 -> 33
          1 -> 46
          2 -> 87
          3 -> 41
          4 -> 118
          5 -> 48
          else -> 52
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }

}
