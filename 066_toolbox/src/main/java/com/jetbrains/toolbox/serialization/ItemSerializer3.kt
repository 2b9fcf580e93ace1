/*
 * Converts ItemData to and from a 19-element structure for kotlinx.serialization. The serial name
 * and element names are built once, when the object initializes, into the decodeStrings array, and
 * createDescriptor then reads that array to declare the elements. Writing opens a structure on the
 * descriptor and hands the value and the output to ItemData.writeSelf. Reading fills one local per
 * element, records in a bitmask which elements were read, and passes that mask with the values to
 * an ItemData constructor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object ItemSerializer3 : GeneratedSerializer<ItemData> {

  /**
   * Has to stay above descriptor: property initializers run top to bottom, and createDescriptor
   * indexes this array, so swapping the two would leave it null while the descriptor is built.
   */
  private val decodeStrings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor = createDescriptor()

  // The serial name and element names are stored encrypted and decoded in two blocks
  private fun decodeStrings(): Array<String> {
    // Holds 23 slots filled in order; the unchecked cast at the end relies on each slot having
    // been written.
    val decoded = arrayOfNulls<String>(23)
    var count = 0
    var packed = ""
    var packedLength = "".length
    // The first block starts with an 8-char chunk and key 107; the second block starts with an
    // 11-char chunk and key 33.
    var chunkLength = 8
    var position = -1
    // After each chunk, the char right after it gives the next chunk's length as its char code, so
    // a code of 5 means the next 5 chars; position is stepped past that length char before
    // reading. In the first block, continue@outer restarts with key 107, while in the second block
    // the inner loop keeps key 33.
    outer@ while (true) {
      var key = 107
      position++
      var chunk = packed.substring(position, position + chunkLength)
      var secondBlock = false
      while (true) {
        decoded[count++] = decode(key, unmask(chunk))
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          if (!secondBlock) continue@outer
        } else if (secondBlock) {
          break@outer
        } else {
          packed = ""
          packedLength = "".length
          chunkLength = 11
          position = -1
        }
        key = 33
        position++
        chunk = packed.substring(position, position + chunkLength)
        secondBlock = true
      }
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  /**
   * The serial name comes from slot 12. The order of the calls below, not the array slot, fixes
   * the indices 0 to 18 that childSerializers and deserialize rely on. The flag is isOptional:
   * elements marked true may be absent from input, and elements marked false are required.
   */
  private fun createDescriptor() = PluginGeneratedSerialDescriptor(decodeStrings[12], this, 19).apply {
    addElement(decodeStrings[10], false);
    addElement(decodeStrings[6], false);
    addElement(decodeStrings[11], true);
    addElement(decodeStrings[4], true);
    addElement(decodeStrings[21], true);
    addElement(decodeStrings[13], true);
    addElement(decodeStrings[7], true);
    addElement(decodeStrings[0], true);
    addElement(decodeStrings[1], true);
    addElement(decodeStrings[2], false);
    addElement(decodeStrings[15], false);
    addElement(decodeStrings[18], false);
    addElement(decodeStrings[22], false);
    addElement(decodeStrings[16], true);
    addElement(decodeStrings[20], true);
    addElement(decodeStrings[3], true);
    addElement(decodeStrings[8], false);
    addElement(decodeStrings[9], true);
    addElement(decodeStrings[5], true);
  };

  /**
   * Holds one serializer per element index, in descriptor order. Index 4 is the only Int, and the
   * nullable wrappers sit at 2, 13, 14, 15, 17 and 18, matching the nullable decode calls in
   * deserialize.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, LinkInfoSerializer.nullable, StringSerializer, IntSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, PriceInfoSerializer, StringSerializer, StatusInfoSerializer, TagInfoSerializer.nullable, ScheduleInfoSerializer.nullable, OwnerInfoSerializer.nullable, MediaInfoSerializer, LicenseInfoSerializer.nullable, VersionInfoSerializer.nullable);

  override fun serialize(encoder: Encoder, value: ItemData) {
    val fields = descriptor;
    // beginStructure and endStructure must bracket writeSelf so the format can open and close the
    // object around its fields.
    val output = encoder.beginStructure(fields);
    ItemData.writeSelf(value, output, fields);
    output.endStructure(fields);
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return super.typeParametersSerializers();
  }

  override fun deserialize(decoder: Decoder): ItemData {
    val descriptor = this.descriptor;
    // Whether this token is null decides how the index-driven loop advances after each element.
    val index = RawItem.token();
    // Bit i is set once element i is read; element 12, for example, sets 0x1000, which is 1 shl
    // 12.
    var mask = 0;
    var code: String? = null;
    var description: String? = null;
    var wcLink: LinkInfo? = null;
    var image: String? = null;
    // An Int cannot be null, so an unread element 4 reaches ItemData as 0.
    var created: Int = 0;
    var author: String? = null;
    var version: String? = null;
    var fileUrl: String? = null;
    var md5: String? = null;
    var documentUrl: String? = null;
    var price: PriceInfo? = null;
    var uuid: String? = null;
    var status: StatusInfo? = null;
    var changelog: TagInfo? = null;
    var store: ScheduleInfo? = null;
    var stats: OwnerInfo? = null;
    var orbitInfo: MediaInfo? = null;
    var plugins: LicenseInfo? = null;
    var keywords: VersionInfo? = null;
    val compositeDecoder = decoder.beginStructure(descriptor);
    var done = false;
    // In sequential mode each element is read once, in index order, without asking the decoder for
    // indices.
    if (compositeDecoder.decodeSequentially()) {
      code = compositeDecoder.decodeStringElement(descriptor, 0);
      description = compositeDecoder.decodeStringElement(descriptor, 1);
      wcLink = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, LinkInfoSerializer);
      image = compositeDecoder.decodeStringElement(descriptor, 3);
      created = compositeDecoder.decodeIntElement(descriptor, 4);
      author = compositeDecoder.decodeStringElement(descriptor, 5);
      version = compositeDecoder.decodeStringElement(descriptor, 6);
      fileUrl = compositeDecoder.decodeStringElement(descriptor, 7);
      md5 = compositeDecoder.decodeStringElement(descriptor, 8);
      documentUrl = compositeDecoder.decodeStringElement(descriptor, 9);
      price = compositeDecoder.decodeSerializableElement(descriptor, 10, PriceInfoSerializer);
      uuid = compositeDecoder.decodeStringElement(descriptor, 11);
      status = compositeDecoder.decodeSerializableElement(descriptor, 12, StatusInfoSerializer);
      changelog = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, TagInfoSerializer);
      store = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, ScheduleInfoSerializer);
      stats = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, OwnerInfoSerializer);
      orbitInfo = compositeDecoder.decodeSerializableElement(descriptor, 16, MediaInfoSerializer);
      plugins = compositeDecoder.decodeNullableSerializableElement(descriptor, 17, LicenseInfoSerializer);
      keywords = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, VersionInfoSerializer);
      mask = Int.MAX_VALUE;
      // Only a non-null token skips the loop below; with a null token the loop still runs after
      // the sequential reads.
      done = index != null;
    }
    if (!done) {
      loop@ while (true) {
        // -1 is the library's DECODE_DONE value, meaning the input has no more elements.
        val decodeElementIndex = compositeDecoder.decodeElementIndex(descriptor);
        if (decodeElementIndex == -1) break;
        // Any other index outside the descriptor, including the library's negative marker for an
        // unknown name, raises UnknownFieldException.
        if (decodeElementIndex !in 0..18) throw UnknownFieldException(decodeElementIndex);
        var element = decodeElementIndex;
        // Without a token, reading goes on with the following elements up to the last one
        while (true) {
          when (element) {
            0 -> { code = compositeDecoder.decodeStringElement(descriptor, 0); mask = mask or 0x1 }
            1 -> { description = compositeDecoder.decodeStringElement(descriptor, 1); mask = mask or 0x2 }
            // The value decoded so far is passed in, so a repeated element hands its earlier value
            // to the nested serializer.
            2 -> { wcLink = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, LinkInfoSerializer, wcLink); mask = mask or 0x4 }
            3 -> { image = compositeDecoder.decodeStringElement(descriptor, 3); mask = mask or 0x8 }
            4 -> { created = compositeDecoder.decodeIntElement(descriptor, 4); mask = mask or 0x10 }
            5 -> { author = compositeDecoder.decodeStringElement(descriptor, 5); mask = mask or 0x20 }
            6 -> { version = compositeDecoder.decodeStringElement(descriptor, 6); mask = mask or 0x40 }
            7 -> { fileUrl = compositeDecoder.decodeStringElement(descriptor, 7); mask = mask or 0x80 }
            8 -> { md5 = compositeDecoder.decodeStringElement(descriptor, 8); mask = mask or 0x100 }
            9 -> { documentUrl = compositeDecoder.decodeStringElement(descriptor, 9); mask = mask or 0x200 }
            10 -> { price = compositeDecoder.decodeSerializableElement(descriptor, 10, PriceInfoSerializer, price); mask = mask or 0x400 }
            11 -> { uuid = compositeDecoder.decodeStringElement(descriptor, 11); mask = mask or 0x800 }
            12 -> { status = compositeDecoder.decodeSerializableElement(descriptor, 12, StatusInfoSerializer, status); mask = mask or 0x1000 }
            13 -> { changelog = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, TagInfoSerializer, changelog); mask = mask or 0x2000 }
            14 -> { store = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, ScheduleInfoSerializer, store); mask = mask or 0x4000 }
            15 -> { stats = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, OwnerInfoSerializer, stats); mask = mask or 0x8000 }
            16 -> { orbitInfo = compositeDecoder.decodeSerializableElement(descriptor, 16, MediaInfoSerializer, orbitInfo); mask = mask or 0x10000 }
            17 -> { plugins = compositeDecoder.decodeNullableSerializableElement(descriptor, 17, LicenseInfoSerializer, plugins); mask = mask or 0x20000 }
            18 -> { keywords = compositeDecoder.decodeNullableSerializableElement(descriptor, 18, VersionInfoSerializer, keywords); mask = mask or 0x40000 }
          }
          // With a token, each index from the decoder reads exactly one element before the next
          // index is fetched.
          if (index != null) continue@loop;
          // Element 18 is the last, so reading ends here without asking the decoder for another
          // index.
          if (element == 18) break@loop;
          element++;
        }
      }
    }
    compositeDecoder.endStructure(descriptor);
    // Elements that were never read reach the constructor as null, or as 0 for created, and their
    // bits stay clear in mask.
    var result = ItemData(mask, code, description, wcLink, image, created, author, version, fileUrl, md5, documentUrl, price, uuid, status, changelog, store, stats, orbitInfo, plugins, keywords, null);
    return result;
  };

  private fun unmask(s: String): CharArray {
    // Only a one-char chunk is changed, by XORing its char with 0xc; longer chunks come back
    // unchanged.
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    // Each char is XORed with key xor a salt that repeats every seven positions, so position 8
    // uses 8 % 7 = 1, which is salt 86.
    for (position in chars.indices) {
      val salt = when (position % 7) {
        0 -> 121
        1 -> 86
        2 -> 89
        3 -> 74
        4 -> 67
        5 -> 69
        else -> 12
      }
      chars[position] = (chars[position].code xor (key xor salt)).toChar()
    }
    // Interning makes equal names share one String instance.
    return String(chars).intern()
  }
}
