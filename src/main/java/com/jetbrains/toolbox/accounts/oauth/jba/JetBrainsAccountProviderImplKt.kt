/*
 * Turns a JetBrains Account id_token into its claims: the token is split on dots, the middle part
 * is Base64url-decoded and jsonx deserializes the payload into JetBrainsAccountOIDCToken. The
 * rejection message comes from a file-private string table that is built once when the file class
 * loads.
 */
@file:JvmName("JetBrainsAccountProviderImplKt")

package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.jsonx

import java.util.Base64

/**
 * Parses the id_token into OIDCToken
 */
fun parseOIDCToken(token: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  val parts = token.idToken.split('.')
  // Any count other than three parts is rejected before decoding is attempted.
  if (parts.size != 3) {
    throw AuthorizationRejectionException(strings[2])
  }

  // Invalid Base64url characters make the decoder throw IllegalArgumentException, which propagates
  // to the caller; the bytes are turned into text with the platform default charset.
  val payload = String(Base64.getUrlDecoder().decode(parts[1]))
  // Malformed JSON or missing required fields throw from decodeFromString and are not caught here.
  return jsonx.decodeFromString(JetBrainsAccountOIDCToken.serializer(), payload)
}

// String table, decoded once when the file class loads
private val strings: Array<String> = decodeStrings()

// Each entry is preceded by its length as a char, except the first one
private fun decodeStrings(): Array<String> {
  val data = ""
  val table = Array(3) { "" }
  var count = 0
  var length = 27
  var index = 0
  while (true) {
    // The same key, 5, is used for all three entries.
    table[count++] = decode(5, prepare(data.substring(index, index + length)))
    index += length
    if (index >= data.length) {
      break
    }
    length = data[index].code
    index++
  }
  return table
}

private fun prepare(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Single-char entries get an extra XOR with 0x53 first.
    chars[0] = (chars[0].code xor 0x53).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 105
      1 -> 16
      2 -> 108
      3 -> 81
      4 -> 82
      5 -> 93
      else -> 83
    }
    // Each char is XORed with key xor mask; at position 0 this gives 5 xor 105 = 108.
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
