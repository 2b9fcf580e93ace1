/*
 * Pairs a text name with an optional Guard value and turns the pair into JSON through the
 * serializer that companionInstance returns. The public constructor stores both fields as given.
 * The hidden constructor instead receives a bitmask of the fields a decoder filled, and throws
 * when a bit is missing. The companion fills its string table in init before it creates
 * companionInstance, and toString, those throws and write all read from that table.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.Gq
import c.b.HB
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.reflect.KClass

@Gq
public final class NamedValue {
   public final val name: String

   private final val value: Guard?

   public constructor(name: String, value: Guard?) {
      this.name = name
      this.value = value
   }

   @Deprecated(
      message = "This synthesized declaration should not be used directly",
      replaceWith = ReplaceWith(""),
      level = DeprecationLevel.HIDDEN
   )
   /**
    * Bit 0 of seen1 stands for name and bit 1 for value. For example, seen1 = 1 passes the first
    * check and throws at the second, while 3 or Int.MAX_VALUE passes both. A null value is kept as
    * long as bit 1 is set, and the last parameter is never read.
    */
   public constructor(seen1: Int, name: String?, value: Guard?, serializationConstructorMarker: Ij?) {
      if ((seen1 and 1) == 0) {
         throw bn(strings[2])
      }
      this.name = name as String
      if ((seen1 and 2) == 0) {
         throw bn(strings[7])
      }
      this.value = value
   }

   public fun toJson(): String {
      // companionInstance.serializer returns NamedValueSerializer, and its serialize calls write
      // below for the field layout.
      return JsonConfig.getJson().encodeToString(companionInstance.serializer, this)
   }

   public open override fun toString(): String {
      return StringBuilder().append(strings[6]).append(name).append(strings[8]).append(value).append("").toString()
   }

   public open override fun hashCode(): Int {
      // Multiplies the name hash by 31 and adds the value hash, or 0 for a null value, so
      // instances that equals matches share a hash. With a null value the result is just 31 times
      // the name hash.
      return name.hashCode() * 31 + (value?.hashCode() ?: 0)
   }

   public open override operator fun equals(other: Any?): Boolean {
      if (this !== other) {
         if (other is NamedValue) {
            if (name == other.name && value == other.value) {
               return true
            }
         }
         return false
      }
      return true
   }

   @Suppress("UNCHECKED_CAST")
   public companion object {
      private val strings: Array<String>

      @JvmField
      public val companionInstance: NamedValueCompanion

      init {
         // Decodes this class's obfuscated string table.
         val table = arrayOfNulls<String>(9)
         var index = 0
         var source = ""
         var length = "".length
         var chunkLength = 6
         var offset = -1
         outer@ while (true) {
            var key = 119
            offset++
            var chunk = source.substring(offset, offset + chunkLength)
            var stage = -1
            while (true) {
               val decoded = decode(key, toKeyedChars(chunk))
               // Stage -1 covers the first segment: it decodes with key 119 and restarts for each
               // chunk through continue@outer. At the end of that segment the walk resets with a
               // chunk length of 4, and stage 0 decodes with key 111 until the offset reaches the
               // length. Between chunks, offset++ steps past the character whose code gave the
               // next length.
               when (stage) {
                  0 -> {
                     table[index++] = decoded
                     offset += chunkLength
                     if (offset < length) {
                        chunkLength = source[offset].code
                     } else {
                        break@outer
                     }
                  }
                  else -> {
                     table[index++] = decoded
                     offset += chunkLength
                     if (offset < length) {
                        chunkLength = source[offset].code
                        continue@outer
                     }
                     source = ""
                     length = "".length
                     chunkLength = 4
                     offset = -1
                  }
               }
               key = 111
               offset++
               chunk = source.substring(offset, offset + chunkLength)
               stage = 0
            }
         }
         strings = table as Array<String>
         companionInstance = NamedValueCompanion(null as DefaultConstructorMarker?)
      }

      @JvmStatic
      public fun write(self: NamedValue, output: Hb, serialDesc: GB) {
         output.a(serialDesc, 0, self.name)
         output.b(
            serialDesc,
            1,
            HB(
               strings[3],
               Guard::class,
               arrayOf<KClass<out Guard>>(
                  Settings::class,
                  Notice::class,
                  Report::class,
                  DetailState::class,
                  Data::class,
                  Summary::class,
                  StorageData::class,
                  Snapshot::class,
                  Request::class,
                  FeedState2::class,
                  FeedState::class,
                  Record::class,
                  Payload3::class
               ),
               arrayOf<Gj<*>>(
                  SettingsSerializer,
                  NoticeSerializer,
                  ReportSerializer,
                  DetailStateSerializer,
                  DataSerializer,
                  SummarySerializer,
                  StorageDataSerializer,
                  SnapshotSerializer,
                  RequestSerializer,
                  FeedStateSerializer2,
                  FeedStateSerializer,
                  RecordSerializer,
                  PayloadSerializer3
               )
            ),
            self.value
         )
      }

      private fun toKeyedChars(s: String): CharArray {
         val chars = s.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
         }
         return chars
      }

      /**
       * XORs each character with key XOR a mask chosen by position mod 7, so position 9 takes the
       * case for 2. Interning makes equal table entries share one String instance.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (position in chars.indices) {
            val mask = when (position % 7) {
               0 -> 110
               1 -> 94
               2 -> 106
               3 -> 108
               4 -> 72
               5 -> 60
               else -> 76
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
