/*
 * Holds one Visual Studio instance's id, display name, version and install path as an immutable
 * value. toString joins the four fields with entries 3, 5, 8 and 1 of a companion string table,
 * which is built once when the companion loads by cutting packed data into chunks and XOR-decoding
 * each one. equals and hashCode compare and mix all four fields in declaration order, so instances
 * with equal fields behave as the same key in maps and sets.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(
  val instanceId: String,
  val displayName: String,
  val version: String,
  val installPath: String
) {
  override fun toString(): String = "${decodedStrings[3]}${instanceId}${decodedStrings[5]}${displayName}${decodedStrings[8]}${version}${decodedStrings[1]}${installPath}"
  
  override fun hashCode(): Int {
    // Standard 31-multiplier combine: ((id*31 + name)*31 + version)*31 + path, with Int overflow
    // wrapping silently.
    return 31 * (31 * (31 * instanceId.hashCode() + displayName.hashCode()) + version.hashCode()) + installPath.hashCode()
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VisualStudio2017Instance) return false
    if (instanceId != other.instanceId) return false
    if (displayName != other.displayName) return false
    if (version != other.version) return false
    if (installPath != other.installPath) return false
    return true
  }
  
  private companion object {
    // Packed table: length-prefixed chunks, the first part decoded with one key, the second part with another
    @Suppress("UNCHECKED_CAST")
    private val decodedStrings: Array<String> = run {
      val strings = arrayOfNulls<String>(12)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 11
      var position = -1
      var key = 7
      position++
      var chunk = data.substring(position, position + chunkLength)
      var secondPart = false
      while (true) {
        val decoded = decrypt(key, toCharArray(chunk))
        if (secondPart) {
          strings[count++] = decoded
          position += chunkLength
          if (position < dataLength) {
            chunkLength = data[position].code
          } else {
            break
          }
        }
        else {
          strings[count++] = decoded
          position += chunkLength
          if (position < dataLength) {
            chunkLength = data[position].code
            key = 7
            position++
            chunk = data.substring(position, position + chunkLength)
            continue
          }
          else {
            data = ""
            dataLength = data.length
            chunkLength = 10
            position = -1
          }
        }
        // Reached both from the part switch and after each later second-part chunk, so every
        // second-part chunk is decoded with key 2.
        key = 2
        position++
        chunk = data.substring(position, position + chunkLength)
        secondPart = true
      }
      strings as Array<String>
    }

    private fun toCharArray(s: String): CharArray {
      val charArry = s.toCharArray()
      if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 57).toChar() }
      return charArry
    }
    
    /**
     * Works in place on the given array: each char is XORed with key ^ a per-position value
     * cycling every seven indices, and the result is interned so repeated strings share one
     * instance.
     */
    private fun decrypt(key: Int, arry: CharArray): String {
      val size = arry.size
      var result: Char
      var index = 0
      while (index < size) {
        val charValue = arry[index]
        val index_7 = index % 7
        val encryptKey = when(index_7) {
          0 -> 17
          1 -> 112
          2 -> 112
          3 -> 113
          4 -> 88
          5 -> 112
          else -> 57
        }
        result = (charValue.code xor (key xor encryptKey)).toChar()
        arry[index] = result
        ++index
      }

        return String(arry).intern()
    }
  }
}
