/*
 * Fetches an access token for a TokenData through the account manager, and gives a
 * DownloadableItem's token string to callers. getAuthHeaderIfRequired uses getToken. getToken only
 * looks up an account when type and tokenType match entries in a string table, and returns null
 * otherwise. That table is decoded once when the file loads, from two constant blocks with keys 23
 * and 26.
 */
package com.jetbrains.toolbox.token

import com.jetbrains.toolbox.AccountManager
import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.ProxyFetcher
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.model.AccessToken2
import com.jetbrains.toolbox.model.DownloadableItem
import com.jetbrains.toolbox.throwWrapped

private val strings: Array<String> = decodeStrings()

// Decodes the obfuscated string table, which is stored in two blocks.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
   val result = arrayOfNulls<String>(5)
   var index = 0
   var data = ""
   var length = data.length
   var chunkLength = 47
   var pos = -1
   var key = 23
   var secondBlock = false

   // The five-slot table is filled from the first block, which starts with a 47-char chunk, and
   // then from the second, which starts with a 46-char chunk. The char after each chunk gives the
   // next chunk's length.
   while (true) {
      pos++
      result[index++] = xor(key, toScrambledChars(data.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos < length) {
         chunkLength = data[pos].code
      } else if (secondBlock) {
         break
      } else {
         data = ""
         length = data.length
         chunkLength = 46
         pos = -1
         key = 26
         secondBlock = true
      }
   }

   return result as Array<String>
}

private fun toScrambledChars(value: String): CharArray {
   val chars: CharArray = value.toCharArray()
   // Only a one-char chunk gets an extra XOR with 29.
   if (chars.size < 2) {
      chars[0] = (29 xor chars[0].code).toChar()
   }

   return chars
}

private fun xor(key: Int, chars: CharArray): String {
   val length: Int = chars.size
   var index = 0

   while (index < length) {
      val current: Char = chars[index]
      val mask: Int = when (index % 7) {
         0 -> 80
         1 -> 59
         2 -> 68
         3 -> 45
         4 -> 81
         5 -> 29
         else -> 29
      }

      chars[index] = (current.code xor (key xor mask)).toChar()
      ++index
   }

   return String(chars).intern()
}

suspend fun TokenData.getToken(session: ProxyFetcher, jba: AccountManager, settingsManager: SettingsManager, forceRenew: Boolean = false): AccessToken2? {
   val enabled: Boolean = TokenData.isEnabled()
   // If either field differs from its table entry, the function returns null without contacting
   // the account manager.
   if (type == strings[4] && tokenType == strings[2]) {
      // runCatching turns any exception from reading the keychain setting or from getValidAccount
      // into a null token.
      val token: AccessToken2? = runCatching {
         val account: String = settingsManager.settings.keychain.value
         jba.getValidAccount(session, account, forceRenew)
      }.getOrNull()

      return if (token != null) {
         if (!token.isValid) token else null
      } else {
         if (!enabled) token else null
      }
   }

   return null
}

suspend fun DownloadableItem.getAuthHeaderIfRequired(session: ProxyFetcher, jba: AccountManager, settingsManager: SettingsManager): String? {
   val enabled: Boolean = TokenData.isEnabled()
   // Items without tokenData yield null at once and never reach the throw below.
   val auth: TokenData = tokenData ?: return null
   val accessToken: AccessToken2? = auth.getToken(session, jba, settingsManager)
   if (accessToken != null) {
      val token: String? = accessToken.token
      if (token != null) {
         // In legacy mode, the enabled flag is set to the opposite of the value read at the start
         // of this call.
         if (BaseSetting.getLegacyMode()) {
            TokenData.setEnabled(!enabled)
         }

         return token
      }
   }

   // Reached when no token is obtained or the token has no string. The return type String?
   // compiles only because throwWrapped never returns normally.
   throwWrapped(strings[3])
}
