/*
 * Keeps an in-memory list of accounts for a provider that never authenticates. Accounts are added
 * through loadAccount and dropped through logout or removeAccount, both of which match on account
 * id. State is exposed as read-only StateFlows backed by private MutableStateFlows, so only this
 * class writes them. Auth state starts at INITIALIZING and moves to IDLE only when ready is
 * called, while login, refresh and URI or OAuth2 handling do nothing or report false.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.remove
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * A provider that does not authenticate; it only keeps track of the accounts loaded into it.
 */
internal class FallbackAccountProvider : AccountProvider<FallbackAccount> {
   private val _accounts = MutableStateFlow<List<FallbackAccount>>(emptyList())
   override val accounts: StateFlow<List<FallbackAccount>> = _accounts.asStateFlow()

   private val _primaryAccount = MutableStateFlow<FallbackAccount?>(null)
   /**
    * Each read wraps the private flow in a new read-only view over the same value.
    */
   override val primaryAccount: StateFlow<FallbackAccount?>
      get() = _primaryAccount.asStateFlow()

   private val _authState = MutableStateFlow<AuthState>(AuthState.INITIALIZING)
   override val authState: StateFlow<AuthState> = _authState.asStateFlow()

   override val id: String = STRINGS[0]

   override suspend fun login() {
      // do nothing
   }

   override suspend fun logout(account: Account) {
      // Matches on id rather than on the instance, so any stored account with the same id is
      // removed.
      _accounts.remove { it.id == account.id }
   }

   override fun loadAccount(userInfo: UserInfo): FallbackAccount {
      Logger.info(STRINGS[4] + userInfo + STRINGS[6])
      val account = FallbackAccount(userInfo, provider = this)
      _accounts.updateInPlace(account)
      return account
   }

   override fun removeAccount(userInfo: UserInfo) {
      // A throwaway account is built only to get its id, which is then matched against the stored
      // accounts.
      val account = FallbackAccount(userInfo, provider = this)
      _accounts.remove { it.id == account.id }
   }

   /**
    * Always false, which fits the no-op refresh below.
    */
   override fun shouldRefresh(account: Account): Boolean {
      return false
   }

   override suspend fun refresh(account: Account) {
      // do nothing
   }

   /**
    * Claims no URIs, and both tryHandle overloads likewise report false.
    */
   override fun canHandle(uri: URI): Boolean {
      return false
   }

   override suspend fun tryHandle(uri: URI): Boolean {
      return false
   }

   override suspend fun tryHandle(response: OAuth2Response): Boolean {
      return false
   }

   override fun ready() {
      // Until this runs, observers of authState see INITIALIZING.
      _authState.value = AuthState.IDLE
   }

   private companion object {
      // Strings are stored encoded and decoded once when the class is loaded.
      private val STRINGS: Array<String> = decodeStrings()

      /**
       * Fills a seven-slot table in two passes, each walking its data string in chunks. Each chunk
       * is unmasked and decoded with that pass's key, and the character just after a chunk gives
       * the length of the next chunk.
       */
      private fun decodeStrings(): Array<String> {
         val result = Array(7) { "" }
         var index = 0

         var data = ""
         var length = data.length
         var chunkLength = 16
         var position = -1
         while (true) {
            position++
            result[index++] = decode(19, unmask(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) break
            chunkLength = data[position].code
         }

         data = ""
         length = data.length
         chunkLength = 7
         position = -1
         while (true) {
            position++
            result[index++] = decode(70, unmask(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) break
            chunkLength = data[position].code
         }

         return result
      }

      /**
       * Only a one-character value is changed, by XOR with a fixed value, and longer values come
       * back as an unchanged copied array.
       */
      private fun unmask(value: String): CharArray {
         val chars = value.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x68).toChar()
         }
         return chars
      }

      /**
       * Each character is XORed with the key combined with a mask that repeats every seven
       * positions; with key 19, index 0 and index 7 both use 19 xor 66, which is 81. The result is
       * interned.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val mask = when (i % 7) {
               0 -> 66
               1 -> 70
               2 -> 91
               3 -> 26
               4 -> 20
               5 -> 96
               else -> 104
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
