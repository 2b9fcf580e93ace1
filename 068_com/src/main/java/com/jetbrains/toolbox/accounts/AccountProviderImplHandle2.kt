/*
 * Exchanges an OAuth2 response code through the client and hands the result, with the client's
 * auth configuration, to the provider, returning true on success. A rejection cancels the login,
 * shows a translated error notification and logs a warning; any other throwable cancels the login
 * and logs an error. All message texts come from a table decoded once when the file loads.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Each blob holds encoded chunks; every chunk after the first is preceded by a char holding its length.
private val messages: Array<String> = run {
  val output = Array(5) { "" }
  var outIndex = 0
  fun unpack(blob: String, key: Int, firstLength: Int) {
    var pos = 0
    var length = firstLength
    while (true) {
      output[outIndex++] = blob.substring(pos, pos + length).toXorChars().decryptString(key)
      pos += length
      if (pos >= blob.length) break
      // The char after each chunk gives the next chunk's length, so a code of 5 means the next
      // five chars form one message.
      length = blob[pos].code
      pos++
    }
  }
  unpack("", 49, 'A'.code)
  unpack("", 91, '\''.code)
  output
}

internal class AccountProviderImplHandle2(
  private val client: OAuth2Client,
  private val response: OAuth2Response,
  private val provider: AccountProviderImpl,
) {
  suspend operator fun invoke(scope: CoroutineScope): Boolean {
    return try {
      provider.handle(client.fetchFromCode(response), client.authConfiguration)
      true
    } catch (cause: AuthorizationRejectionException) {
      provider.cancelLogin()
      provider.notifications.showErrorMessage(i18n.tr(messages[0]))
      Logger.warn(cause, messages[3])
      false
    } catch (cause: Throwable) {
      provider.cancelLogin()
      Logger.error(cause, cause.message ?: messages[1])
      false
    }
  }
}

private fun CharArray.decryptString(key: Int): String {
  for (idx in indices) {
    // The mask cycles through seven values by index, so position 8 uses 8 % 7 = 1, giving 71
    // combined with the key.
    this[idx] = (this[idx].code xor (key xor when (idx % 7) {
      0 -> 58
      1 -> 71
      2 -> 2
      3 -> 103
      4 -> 117
      5 -> 44
      else -> 73
    })).toChar()
  }
  return concatToString().intern()
}

private fun String.toXorChars(): CharArray = toCharArray().also {
  if (it.size < 2) {
    it[0] = (it[0].code xor 73).toChar()
  }
}
