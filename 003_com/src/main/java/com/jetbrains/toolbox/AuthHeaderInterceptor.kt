/*
 * Decides what to do with a response: when one of its b() entries has an a() value matching table
 * entry 3, ignoring case, it takes response.d() and adds a credentials entry to it. Otherwise it
 * tells the authentication listener which host and port need credentials and returns null. The
 * string table is decoded once, when the companion object is first used.
 */
package com.jetbrains.toolbox

import c.I9
import c.JE
import c.J_
import c.Kf
import c.Km

class AuthHeaderInterceptor(private val context: ItemContext) : I9
{
  override fun a(route: Km?, response: Kf): J_?
  {
    return if (response.b().any { it.a().equals(strings[3], ignoreCase = true) })
    {
      addHeader(response.d())
    }
    else
    {
      val host = context.settings().host()
      val port = context.settings().port()

      // The listener gets host and port joined by a colon, so host h and port 8080 give "h:8080".
      context.authenticationListener().onAuthenticationRequired("$host:$port")

      null
    }
  }

  private fun addHeader(request: J_): J_
  {
    val userName = context.settings().userName()
    // With no user name, the value passes through without credentials.
    if (userName.isEmpty())
    {
      return request
    }

    val credentials = JE.a(userName, context.password())
    return request.b().a(strings[0], credentials).b()
  }

  companion object
  {
    private val strings: Array<String> = loadStrings()
  }
}

// Builds the string table from its encoded blobs
@Suppress("UNCHECKED_CAST")
private fun loadStrings(): Array<String>
{
  val table = arrayOfNulls<String>(4)
  val next = unpack("", 0x13, 51, table, 0)
  unpack("", 8, 80, table, next)
  return table as Array<String>
}

// Splits a length-prefixed blob and decodes each piece into the table
private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int
{
  var next = start
  var length = firstLength
  var index = 0
  while (true)
  {
    table[next++] = decode(key, prepare(blob.substring(index, index + length)))
    index += length
    if (index >= blob.length)
    {
      return next
    }
    length = blob[index].code
    index++
  }
}

private fun prepare(text: String): CharArray
{
  val chars = text.toCharArray()
  if (chars.size < 2)
  {
    chars[0] = (chars[0].code xor 0x75).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String
{
  for (index in chars.indices)
  {
    // The masks repeat every seven positions. With key 51, index 9 uses 9 % 7 = 2, which is mask
    // 80, so that char is xored with 51 xor 80 = 99.
    val mask = when (index % 7)
    {
      0 -> 104
      1 -> 20
      2 -> 80
      3 -> 30
      4 -> 51
      5 -> 56
      else -> 117
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
