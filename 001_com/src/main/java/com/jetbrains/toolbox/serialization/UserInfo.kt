/*
 * Holds a user's optional full name, login and alias, plus a required id, and is serialized
 * through UserInfoSerializer. On decoding, the serializer sets a bit for each field it reads: 1
 * full name, 2 login, 4 alias and 8 id. It then passes that mask to the internal constructor,
 * which keeps only the fields that were seen. If bit 8 is absent, the constructor throws
 * MissingFieldException. On encoding, access$writeSelf leaves out null optional fields unless the
 * encoder asks for defaults, and it always writes id. The companion decodes its own label table,
 * used by toString and by the exception message.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = UserInfoSerializer::class)
public class UserInfo public constructor(
  @SerialName("full_name")
  private val _fullName: String? = null,
  @SerialName("jba_login")
  private val _jbaLogin: String? = null,
  private val alias: String? = null,
  public val id: String,
) {
  /**
   * Builds an instance from decoded fields; [seenMask] tells which of them were present.
   */
  internal constructor(
    seenMask: Int,
    fullName: String?,
    jbaLogin: String?,
    alias: String?,
    id: String?,
  ) : this(
    if ((seenMask and 1) != 0) fullName else null,
    if ((seenMask and 2) != 0) jbaLogin else null,
    if ((seenMask and 4) != 0) alias else null,
    if ((seenMask and 8) != 0) id!! else throw MissingFieldException(strings[2]),
  )

  /**
   * Read-only public view of _fullName.
   */
  public val fullName: String?
    get() = this._fullName

  /**
   * Field values alternate with labels from the table at indices 5, 8, 3 and 7; a null field is
   * appended as the text "null".
   */
  override fun toString(): String = buildString {
    append(strings[5])
    append(fullName)
    append(strings[8])
    append(_jbaLogin)
    append(strings[3])
    append(alias)
    append(strings[7])
    append(id)
    append("")
  }

  /**
   * Uses the usual 31-based polynomial, with a null field adding 0. For example, with all optional
   * fields null and id "a", the result is ((0*31+0)*31+0)*31 + 97 = 97.
   */
  override fun hashCode(): Int {
    var result = fullName?.hashCode() ?: 0
    result *= 31
    result += _jbaLogin?.hashCode() ?: 0
    result *= 31
    result += alias?.hashCode() ?: 0
    result *= 31
    result += id.hashCode()
    return result
  }

  /**
   * Compares the same four fields that hashCode combines, which keeps equals and hashCode
   * consistent.
   */
  override fun equals(other: Any?): Boolean = when {
    this === other -> true
    other !is UserInfo -> false
    this.fullName != other.fullName -> false
    this._jbaLogin != other._jbaLogin -> false
    this.alias != other.alias -> false
    this.id != other.id -> false
    else -> true
  }

  public companion object {
    /**
     * Nine label entries, filled by the two decodeBlock calls below.
     */
    private val strings: Array<String> = Array(9) { "" }

    init {
      // The string table is kept as two encrypted blocks of length-prefixed chunks.
      val next = decodeBlock(strings, 0, "", 124, 6)
      decodeBlock(strings, next, "", 99, 6)
    }

    @JvmStatic
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    public fun `access$writeSelf`(
      self: UserInfo,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // Element 0 is written only if it is non-null or the format asks for default values, so a
      // null full name is normally left out.
      if (self._fullName != null ||
          output.shouldEncodeElementDefault(serialDesc, 0)) {
        output.encodeNullableSerializableElement(serialDesc, 0,
            String.serializer(), self._fullName)
      }
      if (self._jbaLogin != null ||
          output.shouldEncodeElementDefault(serialDesc, 1)) {
        output.encodeNullableSerializableElement(serialDesc, 1,
            String.serializer(), self._jbaLogin)
      }
      if (self.alias != null || output.shouldEncodeElementDefault(serialDesc,
          2)) {
        output.encodeNullableSerializableElement(serialDesc, 2,
            String.serializer(), self.alias)
      }
      // id is required and non-null, so it is always written, as a plain string element.
      output.encodeStringElement(serialDesc, 3, self.id)
    }

    // Decodes the chunks of one block into [table] from [start] on and returns the next free index.
    private fun decodeBlock(table: Array<String>, start: Int, block: String, key: Int, firstLength: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        table[index++] = xorDecode(key, toXorCharArray(block.substring(position, position + length)))
        position += length
        if (position >= block.length) {
          return index
        }
        // The character after each chunk holds the length of the next chunk.
        length = block[position].code
        position++
      }
    }

    private fun toXorCharArray(s: String): CharArray {
      val charArray = s.toCharArray()
      if (charArray.size < 2) {
        // A chunk of one character gets an extra XOR before the cyclic step.
        charArray[0] = (charArray[0].code xor 81).toChar()
      }
      return charArray
    }

    private fun xorDecode(k: Int, charArray: CharArray): String {
      var i = 0
      val len = charArray.size
      while (i < len) {
        // The mask repeats every seven characters, combining k with a constant chosen by i % 7.
        charArray[i] = (charArray[i].code xor (k xor when (i % 7) {
          0 -> 71
          1 -> 29
          2 -> 21
          3 -> 110
          4 -> 88
          5 -> 34
          else -> 81
        })).toChar()
        i++
      }
      return String(charArray).intern()
    }
  }
}
