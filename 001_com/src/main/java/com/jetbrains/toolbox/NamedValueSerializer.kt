/*
 * Reads and writes NamedValue as a two-element structure, with the name at index 0 and the Guard
 * value at index 1. serialize hands the layout to NamedValue.write. deserialize collects the
 * elements itself, records each one in a seen bitmask and passes that mask to NamedValue's hidden
 * constructor, which throws for any unset bit. The descriptor's names come from a string table,
 * and init decodes that table before it builds the descriptor from it.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.HB
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
@Deprecated(
   message = "This synthesized declaration should not be used directly",
   replaceWith = ReplaceWith(""),
   level = DeprecationLevel.HIDDEN
)
public final object NamedValueSerializer : HJ<NamedValue> {
   private val strings: Array<String>

   public override val descriptor: GB

   init {
      // Decodes this class's obfuscated string table.
      val table = arrayOfNulls<String>(8)
      var index = 0
      var source = ""
      var length = "".length
      var chunkLength = 7
      var offset = -1
      // Same two-segment walk as in NamedValue, here with keys 83 then 115 and first chunk lengths
      // of 7 then 24. Each later length comes from the character just before its chunk.
      outer@ while (true) {
         var key = 83
         offset++
         var chunk = source.substring(offset, offset + chunkLength)
         var stage = -1
         while (true) {
            val decoded = decode(key, toKeyedChars(chunk))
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
                  chunkLength = 24
                  offset = -1
               }
            }
            key = 115
            offset++
            chunk = source.substring(offset, offset + chunkLength)
            stage = 0
         }
      }
      strings = table as Array<String>
      // The count 2 matches the two a calls that follow, one for each field of NamedValue.
      val serialDescriptor = H5(strings[6], this, 2)
      serialDescriptor.a(strings[7], false)
      serialDescriptor.a(strings[1], false)
      descriptor = serialDescriptor
   }

   /**
    * Returns one entry per element in index order: Il.b for the name, and Gx.a around the Guard
    * class and serializer lists for the value. The two lists match entry by entry and appear again
    * in deserialize and in NamedValue.write, so a change must be made in every copy.
    */
   public override fun a(): Array<Gj<*>> {
      return arrayOf<Gj<*>>(
         Il.b,
         Gx.a(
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
            )
         )
      )
   }

   public override fun deserialize(decoder: Hd): NamedValue {
      var seen = 0
      var name: String? = null
      val stringCache = Guard.getStringCache()
      var value: Guard? = null
      val input: G9 = decoder.e(descriptor)
      // A null cache keeps the regular decoding path; otherwise the element loop is left early.
      run decode@{
         // When input.b() is true, both elements are read straight in index order. seen then
         // becomes Int.MAX_VALUE, whose low bits are all set, so NamedValue's bit checks pass
         // without tracking each field.
         if (input.b()) {
            name = input.i(descriptor, 0)
            value = input.b(
               descriptor,
               1,
               HB(
                  strings[4],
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
               )
            ) as Guard?
            seen = Int.MAX_VALUE
            if (stringCache == null) {
               return@decode
            }
         }
         // Each pass asks input.b for the next element index. -1 ends the loop, 0 reads the name
         // and sets bit 0, 1 falls through to the value read below, and any other index throws bo
         // with that index.
         while (true) {
            val elementIndex = input.b(descriptor)
            when (elementIndex) {
               -1 -> break
               0 -> {
                  name = input.i(descriptor, 0)
                  seen = seen or 1
                  if (stringCache == null) {
                     continue
                  }
               }
               1 -> {}
               else -> throw bo(elementIndex)
            }
            // The current value is passed back in. Bit 1 is set even when the decoded Guard is
            // null, because NamedValue checks only that the field was present, not that it is
            // non-null.
            value = input.b(
               descriptor,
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
               value
            ) as Guard?
            seen = seen or 2
            if (stringCache != null) {
               break
            }
         }
      }
      // Closes the input with the same descriptor it was opened with, before the object is built.
      input.a(descriptor)
      // A stream giving index 1, then 0, then -1 moves seen to 2 and then 3, and construction
      // succeeds. A stream with only index 0 leaves seen at 1, so NamedValue throws at its bit 1
      // check.
      return NamedValue(seen, name, value, null)
   }

   /**
    * Opens the output with encoder.b, lets NamedValue.write emit both elements, then closes with
    * output.a; write runs between the two calls.
    */
   public override fun serialize(encoder: Hf, value: NamedValue) {
      val output: Hb = encoder.b(descriptor)
      NamedValue.write(value, output, descriptor)
      output.a(descriptor)
   }

   private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
   }

   /**
    * Uses masks that differ from NamedValue's, and toKeyedChars first applies an extra XOR with
    * 0x15 to single-character chunks.
    */
   private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
         val mask = when (position % 7) {
            0 -> 27
            1 -> 44
            2 -> 121
            3 -> 4
            4 -> 50
            5 -> 19
            else -> 21
         }
         chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
   }
}
