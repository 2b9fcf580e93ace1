/*
 * EnvelopeSerializer reads and writes Envelope as a structure with two elements: a name string and
 * a nullable polymorphic Message. Its init must decode the private string table before it builds
 * the descriptor, because the descriptor's serial name and element names are read from that table.
 * Serialization brackets Envelope.write between beginStructure and endStructure. Deserialization
 * collects both fields plus a seen bitmask and hands them to Envelope's hidden constructor, which
 * rejects any field that was not read.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object EnvelopeSerializer : GeneratedSerializer<Envelope> {
  /**
   * The table is filled in init before descriptor is built, because the descriptor reads indexes
   * 4, 1 and 2.
   */
  private val strings: Array<String>

  override val descriptor: SerialDescriptor

  init {
    // Decodes the string table from two encoded blobs.
    val table = Array<String>(8) { "" }
    var i = 0
    run {
      var s = ""
      var length = s.length
      // The first source starts with a 7-character chunk and key 98. The second source also starts
      // at length 7, but uses key 24.
      var chunkLength = 7
      var pos = -1
      loop@ while (true) {
        var key = 98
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
              s = ""
              length = s.length
              chunkLength = 7
              pos = -1
            }
          }
          key = 24
          pos++
          chunk = s.substring(pos, pos + chunkLength)
          stage = 0
        }
      }
    }
    strings = table
    // The element count of 2 must match the two addElement calls. Both elements are marked
    // non-optional, so every field must be present on input.
    descriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).also {
      it.addElement(strings[1], false)
      it.addElement(strings[2], false)
    }
  }

  /**
   * Child serializers line up with the descriptor's element indexes: a string for 0, and the
   * nullable sealed Message serializer for 1.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
          StringSerializer, SealedClassSerializer(strings[7], Message::class,
          arrayOf(ServerInfo::class, ReleaseInfo::class, LabelSetting::class, AppSettings::class,
          FlagSetting::class, UpdateConfig::class, InstallEvent::class, TokenSetting::class,
          ResultMessage::class, ProductSettings::class, ValueMessage::class, AppSettings2::class,
          ConfigMessage::class), arrayOf(SettingsSerializer, ReleaseInfoSerializer, DUSerializer,
          SettingsSerializer3, DSSerializer, UpdateConfigSerializer, InstallEventSerializer, DTSerializer,
          DataSerializer2, ProductSettingsSerializer, PreferenceSerializer, SettingsSerializer2,
          ConfigSerializer)).nullable)

  override fun deserialize(decoder: Decoder): Envelope {
    // Bit 1 records that name was read and bit 2 records that target was read. Envelope's
    // constructor checks these bits.
    var seen = 0
    var name: String? = null
    var target: Message? = null
    // Whether this value is null decides how far the loops below run.
    val descriptors = Message.getDescriptors()
    val input = decoder.beginStructure(descriptor)
    loop@ do {
      if (input.decodeSequentially()) {
        name = input.decodeStringElement(descriptor, 0)
        target = input.decodeNullableSerializableElement(descriptor, 1, SealedClassSerializer(strings[5], Message::class,
            arrayOf(ServerInfo::class, ReleaseInfo::class, LabelSetting::class, AppSettings::class,
            FlagSetting::class, UpdateConfig::class, InstallEvent::class, TokenSetting::class,
            ResultMessage::class, ProductSettings::class, ValueMessage::class, AppSettings2::class,
            ConfigMessage::class), arrayOf(SettingsSerializer, ReleaseInfoSerializer, DUSerializer,
            SettingsSerializer3, DSSerializer, UpdateConfigSerializer, InstallEventSerializer, DTSerializer,
            DataSerializer2, ProductSettingsSerializer, PreferenceSerializer, SettingsSerializer2,
            ConfigSerializer)))
        // Sequential decoding reads both elements in order, so every bit is marked as seen.
        seen = Int.MAX_VALUE
        if (descriptors == null) break@loop
      }
      loop@ while (true) {
        // An index of -1 means the structure is exhausted. With descriptors null, the input
        // indices 1, 0, -1 read the target, then the name, then stop, giving seen = 3.
        when (val index = input.decodeElementIndex(descriptor)) {
          -1 -> break@loop
          0 -> {
            seen = seen or 1
            name = input.decodeStringElement(descriptor, 0)
            // With descriptors non-null, control falls through, and element 1 is read straight
            // after name.
            if (descriptors == null) continue@loop
          }
          1 -> {}
          else -> throw UnknownFieldException(index)
        }
        seen = seen or 2
        // The current target is passed as the previous value for decoders that merge into an
        // existing element.
        target = input.decodeNullableSerializableElement(descriptor, 1, SealedClassSerializer(strings[5], Message::class,
            arrayOf(ServerInfo::class, ReleaseInfo::class, LabelSetting::class, AppSettings::class,
            FlagSetting::class, UpdateConfig::class, InstallEvent::class, TokenSetting::class,
            ResultMessage::class, ProductSettings::class, ValueMessage::class, AppSettings2::class,
            ConfigMessage::class), arrayOf(SettingsSerializer, ReleaseInfoSerializer, DUSerializer,
            SettingsSerializer3, DSSerializer, UpdateConfigSerializer, InstallEventSerializer, DTSerializer,
            DataSerializer2, ProductSettingsSerializer, PreferenceSerializer, SettingsSerializer2,
            ConfigSerializer)), target)
        // With descriptors non-null, only one pass reaches this point before the loop exits.
        if (descriptors != null) break
      }
    } while (false)
    input.endStructure(descriptor)
    // The null marker argument selects the hidden constructor, which validates seen before
    // building the envelope.
    return Envelope(seen, name, target, null)
  }

  override fun serialize(encoder: Encoder, value: Envelope) {
    val output = encoder.beginStructure(descriptor)
    // Element encoding is delegated to Envelope's companion, so the field order is defined in one
    // place.
    Envelope.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  /**
   * This uses the interface's default, since Envelope takes no type parameters.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  /**
   * A one-character chunk is XORed with 81 first; longer chunks pass through unchanged.
   */
  private fun prepareChars(s: String): CharArray = s.toCharArray().also { chars: CharArray ->
        if (chars.size < 2) chars[0] = (chars[0].code xor 81).toChar()
      }

  /**
   * The mask is key xor a position salt cycling mod 7. With key 98 at position 0, it is 98 xor 87
   * = 53.
   */
  private fun decryptString(key: Int, chars: CharArray): String = String(chars.mapIndexed { pos, ch ->
        when (pos % 7) {
          0 -> 87
          1 -> 37
          2 -> 40
          3 -> 69
          4 -> 50
          5 -> 66
          else -> 81
        }.let { salt: Int ->
          key xor salt
        }.let { mask: Int ->
          (ch.code xor mask).toChar()
        }
      }.toCharArray()).intern()
}
