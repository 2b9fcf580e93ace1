/*
 * Envelope pairs a name string with an optional Message target, and EnvelopeSerializer serializes
 * it. The target is written polymorphically through a sealed-class serializer that pairs a fixed
 * list of Message subclasses with their serializers. At class load the companion builds a string
 * table by XOR-decoding length-prefixed chunks taken from two encoded sources. That table supplies
 * serial names, toString labels and missing-field messages. Deserialization ends in the hidden
 * constructor, which turns a bitmask of the fields read into either an instance or a
 * MissingFieldException.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
class Envelope(
  val name: String,
  private val target: Message?,
) {
  /**
   * Bit 1 of seen1 marks name as read and bit 2 marks target. A seen1 of Int.MAX_VALUE from
   * sequential decoding passes both checks, while seen1 = 1 throws for the missing target. When a
   * bit is set, a null name still fails at the !! operator.
   */
  @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
  constructor(
    seen1: Int,
    name: String?,
    target: Message?,
    serializationConstructorMarker: SerializationConstructorMarker?,
  ) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(strings[2]) else name!!,
    if ((seen1 and 2) == 0) throw MissingFieldException(strings[6]) else target,
  )

  fun toJsonString(): String = JsonHolder.json.encodeToString(serializer(), this)

  override fun toString(): String = "${strings[1]}${name}${strings[3]}${target}"

  /**
   * Each field contributes to the hash and a null target adds 0, so the hash stays consistent with
   * equals; for example, two envelopes with the same name and null targets hash alike.
   */
  override fun hashCode(): Int = 31 * name.hashCode() +
      (target?.hashCode() ?: 0)

  /**
   * Both fields are compared with ==, so two null targets count as equal.
   */
  override fun equals(other: Any?): Boolean = this===other || other is Envelope &&
      name==other.name&&target==other.target

  companion object {
    private val strings: Array<String>

    init {
      // Decodes the string table from two encoded blobs.
      val table = Array<String>(9) { "" }
      // i is the next free slot in the table. Every decoded chunk fills one slot, across both
      // sources.
      var i = 0
      run {
        var s = ""
        var length = s.length
        // The first chunk's length is fixed here, and each later length is read from the character
        // that follows the previous chunk. With length 6, pos goes to 0, the chunk is s[0..5], pos
        // becomes 6, s[6].code becomes the new length, and the next chunk starts at 7.
        var chunkLength = 6
        var pos = -1
        loop@ while (true) {
          var key = 124
          pos++
          var chunk = s.substring(pos, pos + chunkLength)
          var stage = -1
          while (true) {
            val decoded = decryptString(key, prepareChars(chunk))
            when (stage) {
              0 -> {
                table[i++] = decoded
                pos += chunkLength
                if (pos < length) {
                  chunkLength = s[pos].code
                } else break@loop
              }
              else -> {
                table[i++] = decoded
                pos += chunkLength
                if (pos < length) {
                  chunkLength = s[pos].code
                  continue@loop
                }
                // The first source is exhausted, so the second one is loaded. Setting pos to -1
                // makes the increment below land on index 0, with a first chunk of 4.
                s = ""
                length = s.length
                chunkLength = 4
                pos = -1
              }
            }
            // From here on every chunk uses the second source's key, and stage 0 ends the outer
            // loop once pos passes the end.
            key = 91
            pos++
            chunk = s.substring(pos, pos + chunkLength)
            stage = 0
          }
        }
      }
      strings = table
    }

    fun serializer(): KSerializer<Envelope> = EnvelopeSerializer

    @JvmStatic
    @Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    fun write(
      self: Envelope,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor,
    ) {
      // Element 0 is the name and element 1 is the nullable target. The subclass array and the
      // serializer array pair up by position, so ServerInfo goes with SettingsSerializer; adding a
      // subclass means inserting its serializer at the same index.
      output.encodeStringElement(serialDesc, 0, self.name)
      output.encodeNullableSerializableElement(serialDesc, 1, SealedClassSerializer(strings[5], Message::class,
              arrayOf(ServerInfo::class,
              ReleaseInfo::class, LabelSetting::class, AppSettings::class, FlagSetting::class,
              UpdateConfig::class, InstallEvent::class, TokenSetting::class, ResultMessage::class,
              ProductSettings::class, ValueMessage::class, AppSettings2::class, ConfigMessage::class), arrayOf(SettingsSerializer,
              ReleaseInfoSerializer, DUSerializer, SettingsSerializer3, DSSerializer, UpdateConfigSerializer,
              InstallEventSerializer, DTSerializer, DataSerializer2, ProductSettingsSerializer, PreferenceSerializer,
              SettingsSerializer2, ConfigSerializer)),
              self.target)
    }

    /**
     * Only chunks shorter than two characters get an extra XOR with 83. Longer chunks go to
     * decryptString unchanged.
     */
    private fun prepareChars(s: String): CharArray = s.toCharArray().also { chars: CharArray ->
          if (chars.size < 2) chars[0] = (chars[0].code xor 83).toChar()
        }

    /**
     * Each character is XORed with key xor salt, where the salt cycles by position mod 7. With key
     * 124 at position 0, the mask is 124 xor 18 = 110, and position 7 reuses that salt. The result
     * is interned.
     */
    private fun decryptString(key: Int, chars: CharArray): String = String(chars.mapIndexed { pos, ch ->
          when (pos % 7) {
            0 -> 18
            1 -> 114
            2 -> 5
            3 -> 60
            4 -> 98
            5 -> 33
            else -> 83
          }.let { salt: Int ->
            key xor salt
          }.let { mask: Int ->
            (ch.code xor mask).toChar()
          }
        }.toCharArray()).intern()
  }
}
