/*
 * Builds the serializer for the sealed SealedMessage hierarchy from a fixed list of thirteen
 * subclasses and a matching list of thirteen serializers. The serial name is computed once, when
 * the companion initializes, by passing the result of toChars to decode with key 125.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.SealedClassSerializer
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.reflect.KClass

public class SerializerRegistry private constructor() {
  public constructor(marker: DefaultConstructorMarker?) : this()

  /**
   * A new SealedClassSerializer is built on every call; the subclass array and the serializer
   * array are passed in the same order, so adding a type means inserting both entries at the same
   * index.
   */
  public fun serializer(): H5<SealedMessage> {
    return SealedClassSerializer(
      serialName,
      SealedMessage::class,
      arrayOf<KClass<out SealedMessage>>(Credentials::class, ProgressInfo::class, ItemKindC::class, VersionFilterState::class,
          ResultEvent::class, ValueEvent::class, StatusEvent::class, ItemKindH::class, ItemEvent::class, ItemKindJ::class,
          FlagWrapper::class, ConfigState::class, RequestData::class),
      arrayOf(ItemSerializer, ProxyConfigSerializer, TitleRecordSerializer, VersionFilterStateSerializer, PayloadSerializer3, ListRecordSerializer,
          PairSerializer2, NameRecordSerializer, ItemEventSerializer, PayloadSerializer4, FlagWrapperSerializer, RecordSerializer2,
          DataSerializer2)
    )
  }

  private companion object {
    private val serialName: String = decode(125, toChars(""))

    /**
     * Only a one-character input is altered here: its single char is XORed with 0x4a, so 'A'
     * (0x41) becomes 0x0B; longer inputs come back unchanged.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed in place with key xor a mask chosen by index mod 7; at index 8 the mask
     * is 25, so the char is XORed with 125 xor 25 = 100, and running the same key again restores
     * the input.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (n in chars.indices) {
        val mask = when (n % 7) {
          0 -> 114
          1 -> 25
          2 -> 38
          3 -> 37
          4 -> 58
          5 -> 106
          else -> 74
        }
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
