/*
 * Works out the access token to send with a download. getAuthHeaderIfRequired reads the download's
 * details and asks getTokenIfRequired for an account token. getTokenIfRequired fetches through the
 * JbaClient only when type and tokenType equal two entries of the string table. That table is
 * built once, when the object initializes: decodePool splits each pool into segments and
 * decodeString XORs each char with the key and a seven-step mask.
 */
package com.jetbrains.toolbox.auth

import com.jetbrains.toolbox.Errors
import com.jetbrains.toolbox.JbaClient
import com.jetbrains.toolbox.Session
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.serialization.AccountToken
import com.jetbrains.toolbox.serialization.DownloadInfo

object AuthHeaders {
  @JvmStatic
  suspend fun DownloadInfo.getAuthHeaderIfRequired(session: Session, jba: JbaClient, settingsManager: SettingsManager): String? {
    // Without details no header is needed, so null returns before any fetch.
    val auth = this.details ?: return null
    // A null token throws through Errors.throwWithCause. This covers an unmatched type, a failed
    // fetch and a token that expires soon.
    return auth.getTokenIfRequired(session, jba, settingsManager)?.accessToken
            ?: Errors.throwWithCause(strings[3])
  }

  @JvmStatic
  suspend fun AuthToken.getTokenIfRequired(session: Session, jba: JbaClient, settingsManager: SettingsManager, forceRenew: Boolean = false): AccountToken? {
    if (!(type == strings[1] && tokenType == strings[2])) {
      return null
    }
    // runCatching turns any fetch exception into null, and takeIf discards a token that is
    // expiring soon.
    return runCatching {
      jba.fetchAccount(session, settingsManager.snapshot.keychain().accountKey(), forceRenew)
    }.getOrNull()?.takeIf { !it.isExpiringSoon }
  }

  private val strings: Array<String> = ArrayList<String>(5).also {
    decodePool(it, "", '/'.code, 22)
    decodePool(it, "", '.'.code, 93)
  }.toTypedArray()

  // Segments follow each other in the pool; every segment after the first is preceded by its length as a char.
  private fun decodePool(target: MutableList<String>, pool: String, firstLength: Int, key: Int) {
    var index = 0
    var length = firstLength
    while (true) {
      target.add(pool.substring(index, index + length).toXorChars().decodeString(key))
      index += length
      if (index >= pool.length) return
      length = pool[index].code
      index++
    }
  }

  private fun String.toXorChars(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
  }

  private fun CharArray.decodeString(key: Int): String {
    for (index in indices) {
      val mask = when (index % 7) {
        0 -> 67
        1 -> 126
        2 -> 23
        3 -> 68
        4 -> 31
        5 -> 79
        else -> 70
      }
      // Example: with key 22 at index 8, the mask is 126 (8 % 7 = 1), so each char is XORed with
      // 22 xor 126 = 104.
      this[index] = (this[index].code xor (key xor mask)).toChar()
    }
    return String(this).intern()
  }
}
