/*
 * Checks token expiry, merges refreshed OAuth2 fields into a stored token, reads the claims from
 * an ID token and moves accounts kept under one keychain entry into the account manager and
 * settings. The migration reads the keychain entry as a JSON object keyed by license, rebuilds a
 * token and claims for each entry and saves each account that the provider loads. It then appends
 * the saved ids to settings and resets the keychain entry. Messages, JSON keys and the keychain
 * location come from the private strings table, which is built once before any of these functions
 * use it.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.AuthorizationRejectionException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.keychain.resetInKeychain
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.tinylog.kotlin.Logger

// Encoded string table, decoded once when this file's class is loaded
private val strings: Array<String> = run {
  // Holds 19 entries; the cast at the end assumes the loop filled every slot.
  val decoded = arrayOfNulls<String>(19)
  var index = 0
  var source = ""
  var length = "".length
  var chunkLength = '\u0006'.code
  var offset = -1
  outer@ while (true) {
    var key = 108
    offset++
    var chunk = source.substring(offset, offset + chunkLength)
    var stage = -1
    while (true) {
      // Each chunk is XORed position by position in decodeString, using the current key and that
      // position's mask.
      val value = decodeString(key, prepareChars(chunk))
      if (stage == 0) {
        decoded[index++] = value
        offset += chunkLength
        if (offset < length) {
          chunkLength = source[offset].code
        } else {
          break@outer
        }
      } else {
        decoded[index++] = value
        offset += chunkLength
        if (offset < length) {
          chunkLength = source[offset].code
          continue@outer
        }
        source = ""
        length = "".length
        chunkLength = '/'.code
        offset = -1
      }
      key = 123
      offset++
      chunk = source.substring(offset, offset + chunkLength)
      stage = 0
    }
  }
  @Suppress("UNCHECKED_CAST")
  decoded as Array<String>
}

public fun JetBrainsAccountSecureToken.isExpiredOrAlmostExpired(): Boolean {
  // Upper bound for the refresh window, in seconds
  val secondsToAutoRefreshToken = 120L
  // Divisor applied to the remaining lifetime
  val percentageOfLifetime = 5

  // Worked numbers: 600 s left gives min(120, 120) = 120, and 600 <= 120 is false; -10 s gives -10
  // / 5 = -2, and -10 <= -2 is true.
  val remaining = expiresAt - Instant.now().epochSecond
  return remaining <= minOf(secondsToAutoRefreshToken, remaining / percentageOfLifetime)
}

/**
 * Any field that is null in the OAuth2 response keeps its current value, so a partial refresh
 * never clears a stored token.
 */
internal fun JetBrainsAccountSecureToken.updateFrom(oauthToken: OAuth2Token): JetBrainsAccountSecureToken {
  return copy(
    accessToken = oauthToken.accessToken ?: accessToken,
    idToken = oauthToken.idToken ?: idToken,
    refreshToken = oauthToken.refreshToken ?: refreshToken,
    scope = oauthToken.scope ?: scope,
    tokenType = oauthToken.tokenType ?: tokenType,
    expiresAt = oauthToken.expiresAt ?: expiresAt
  )
}

@Throws(AuthorizationRejectionException::class)
internal fun parseOIDCToken(jetBrainsAccountSecureToken: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  // The ID token must have exactly three dot-separated parts; only the middle one is read.
  val tokenBody = jetBrainsAccountSecureToken.idToken.split('.')
  if (tokenBody.size != 3) {
    throw AuthorizationRejectionException(strings[6])
  }

  // A malformed Base64 or JSON payload makes the decoder or jsonx throw rather than raise
  // AuthorizationRejectionException.
  val decodedStringBody = Base64.getUrlDecoder().decode(tokenBody[1]).decodeToString()
  return jsonx.decodeFromString<JetBrainsAccountOIDCToken>(decodedStringBody)
}

internal suspend fun migrateJetBrainsAccountFromKeychain(
    accountManager: AccountManager,
    settingsManager: SettingsManager,
    downloadManager: DownloadManager,
    provider: JetBrainsAccountProvider,
    keychain: Keychain
) {
  val keychainLocation = strings[14]

  // A missing entry returns before the reset, so the keychain is left as it is.
  val fetchedKey = keychain.fetchFromKeychain(keychainLocation) ?: return

  if (fetchedKey.isEmpty()) {
    Logger.info(strings[1])
    return
  }

  val decoded = try {
    // A value that is valid JSON but not an object also returns without resetting.
    jsonx.parseToJsonElement(fetchedKey) as? JsonObject ?: return
  }
  catch (e: Throwable) {
    Logger.warn(strings[10] + e.message)
    return
  }

  val collected = mutableListOf<JetBrainsAccount>()

  decoded.entries.forEach {
    val license = it.key

    // must not throw
    try {

      // return@forEach leaves only this entry's lambda, so entries missing the object, user object
      // or token are skipped without a log.
      val entryObject = it.value as? JsonObject ?: return@forEach
      val userObject = entryObject[strings[11]] as? JsonObject ?: return@forEach
      val tokenObject = entryObject[strings[2]] ?: return@forEach


      var token = JetBrainsAccountSecureToken(oauthToken = jsonx.decodeFromJsonElement<OAuth2Token>(tokenObject))
      // If the ID token cannot be parsed, the claims are fetched over the network instead, after a
      // refresh when the provider is JetBrainsAccountProviderImpl.
      var oidcToken = try {
        parseOIDCToken(token)
      } catch (e: Throwable) {
        Logger.info(strings[12])
        val session = downloadManager.createSession()
        token = if (provider is JetBrainsAccountProviderImpl) provider.refreshToken(token, session) else token
        val result = session.getAsync(
          strings[16],
          null,
          100000L,
          null,
          strings[7] + token.accessToken
        )

        // Any result that is not Downloaded throws here, and the outer catch then marks the
        // migration as failed.
        if (result.first !is DownloadResult.Downloaded) {
          error(strings[13])
        }

        jsonx.decodeFromString<JetBrainsAccountOIDCToken>(result.second.decodeToString())
      }

      val account = provider.loadAccount(
          JetBrainsAccountInfo(
              id = oidcToken.accountId ?: oidcToken.sub,
              username = userObject[strings[9]].asString(""),
              avatarUrl = "",
              email = userObject[strings[18]].asString(""),
              licenseInfo = license
          )
      )

      // A null from loadAccount drops the entry without saving its token or setting
      // migrationFailed.
      if (account != null) {
        accountManager.saveToken(account, token)
        collected.add(account)
      }
    }
    catch (e: Throwable) {
      // A failure in one entry sets the flag but does not stop the remaining entries.
      Logger.warn(e, strings[3] + e.message)
      accountManager.migrationFailed.value = true
    }

  }

  // Only accounts that were saved are added, and the entry is reset afterwards even when some
  // entries failed.
  settingsManager.updateSettings { settings ->
    settings.copy(accounts = settings.accounts + collected.map { account -> account.id })
  }
  resetInKeychain(keychain, keychainLocation)
}

private fun prepareChars(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    // This applies only to one-character values; an empty value would throw here.
    chars[0] = (chars[0].code xor 0x2f).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (position in chars.indices) {
    val mask = when (position % 7) {
      0 -> 65
      1 -> 110
      2 -> 27
      3 -> 34
      4 -> 99
      5 -> 107
      else -> 47
    }
    chars[position] = (chars[position].code xor (key xor mask)).toChar()
  }
  // The decoded string is interned, so equal table entries share one instance.
  return String(chars).intern()
}
