/*
 * Holds three serializable account setting strings with value-based equality and hashing, and
 * builds a shared table of fourteen strings once, when the companion loads. The companion init
 * walks two blobs in turn, cutting each into chunks and passing each chunk through mask and then
 * decode. toString reads entries 11, 6 and 0 of that table as the text placed before each field.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(var base_url: String, var config_url: String, var oauth2_client_id: String) {
   override fun toString(): String {
      return settingsStrings[11] + this.base_url + settingsStrings[6] + this.config_url + settingsStrings[0] + this.oauth2_client_id + ""
   }

   override fun hashCode(): Int {
      // Combines the fields in declaration order with multiplier 31, so objects that equals treats
      // as equal also hash alike.
      return (this.base_url.hashCode() * 31 + this.config_url.hashCode()) * 31 + this.oauth2_client_id.hashCode()
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true
      } else if (other !is InternalJetBrainsAccountSettings) {
         return false
      } else if (this.base_url != other.base_url) {
         return false
      } else if (this.config_url != other.config_url) {
         return false
      } else if (this.oauth2_client_id != other.oauth2_client_id) {
         return false
      }

      return true
   }

   companion object {
      private val settingsStrings: Array<String>

      init {
         // Two encoded blobs, each split into length-prefixed chunks; every chunk decodes to one string
         val strings = arrayOfNulls<String>(14)
         var count = 0
         var data = ""
         var dataLength = data.length
         // Only the first chunk's length is fixed here; each later length is read from the
         // character just before that chunk.
         var chunkLength = 19
         var position = -1
         var key = 26
         var secondBlob = false

         while (true) {
            // Starting at -1 lets this increment land on 0 for the first chunk and step past the
            // length character for every later chunk.
            ++position
            strings[count++] = decode(key, mask(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < dataLength) {
               chunkLength = data[position].code
               continue
            }

            // After the first blob, the loop resets to the second blob with first length 6 and key
            // 126; after the second blob it stops.
            if (secondBlob) {
               break
            }

            data = ""
            dataLength = data.length
            chunkLength = 6
            position = -1
            key = 126
            secondBlob = true
         }

         @Suppress("UNCHECKED_CAST")
         settingsStrings = strings as Array<String>
      }

      private fun mask(chunk: String): CharArray {
         val chars = chunk.toCharArray()
         // Only one-character chunks get this extra XOR with 0x5b.
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5b).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val salt = when (index % 7) {
               0 -> 83
               1 -> 16
               2 -> 90
               3 -> 15
               4 -> 83
               5 -> 20
               else -> 91
            }
            // The mask is key xor salt, and the salt repeats every 7 indices; for example, key 26
            // at index 0 gives 26 xor 83 = 73.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
         }
         return String(chars).intern()
      }
   }
}
