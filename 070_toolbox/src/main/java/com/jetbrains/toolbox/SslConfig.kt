/*
 * Pairs an SSLSocketFactory with a ValidatingTrustManager as a value object. Equality, hashing and
 * the string form are all derived from these two fields. Two configs are equal exactly when both
 * factories are equal and both trust managers are equal, by those types' own equals. hashCode
 * mixes the same two fields, so equal configs hash alike. toString places the two fields between
 * labels taken from the string table.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslConfig(val socketFactory: SSLSocketFactory, val hostConfig: ValidatingTrustManager) {

  private companion object Strings {
    /**
     * Filled at class initialisation with four entries. Only entries 3 and 0 are read, by
     * toString.
     */
    private val strings: Array<String> = buildStrings()

    // The encoded strings are stored as length-prefixed runs in two blocks, each decoded with its own key
    private fun buildStrings(): Array<String> {
      val result = arrayOfNulls<String>(4)
      var i = 0
      var segment = ""
      var length = segment.length
      var segmentSize = 15
      var offset = -1
      var key = 18
      var lastBlock = false

      while (true) {
        offset++
        result[i++] = decodeString(key, toXorChars(segment.substring(offset, offset + segmentSize)))
        offset += segmentSize
        if (offset < length) {
          segmentSize = segment[offset].code
          continue
        }
        if (lastBlock) break
        segment = ""
        length = segment.length
        segmentSize = 12
        offset = -1
        key = 77
        lastBlock = true
      }

      return result.requireNoNulls()
    }

	  private fun toXorChars(str: String) : CharArray {
		  val chars = str.toCharArray()
		  if (chars.size < 2) {
			  chars[0] = (chars[0].code xor 117).toChar()
		  }
		  return chars
	  }

	  private fun decodeString(key:Int, chars: CharArray): String {
		  val cipher = chars
		  // Each character is XORed with the key XORed with a table value chosen by index mod 7.
		  // The result is interned.
		  for (index in cipher.indices) {
			  val original = cipher[index]
			  val keyValue = key
			  val position = index
			  val tableValue = when(position % 7) {
				  0 -> 49
				  1 -> 4
				  2 -> 70
				  3 -> 67
				  4 -> 46
				  5 -> 23
				  else -> 117
			  }
			  val mask = (keyValue xor tableValue).toChar()
			  cipher[index] = (original.code.toInt() xor mask.code.toInt()).toChar()
		  }
		  return String(cipher).intern()
	  }
  }

  override fun toString(): String {
    // The output is label 3, then the factory, then label 0, then the trust manager. Each field is
    // rendered by its own toString.
    return strings[3] + socketFactory + strings[0] + hostConfig + ""
  }

  override fun hashCode(): Int {
    var result = socketFactory.hashCode()
    // This is the usual 31-multiplier combination. For example, a factory hash of 2 and a trust
    // manager hash of 5 give 31*2+5 = 67.
    result = 31 * result + hostConfig.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SslConfig) return false
    // != calls each field's equals. If those types do not override it, configs match only when
    // they share the very same factory and trust manager instances.
    if (this.socketFactory != other.socketFactory || this.hostConfig != other.hostConfig) return false
    return true
  }
}
