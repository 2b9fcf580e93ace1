/*
 * Reads and writes AppSettings2 values as 14 indexed elements, with names drawn from a string
 * table decoded in init. The init block fills strings first and only then builds descriptor, so
 * descriptor depends on that order. serialize passes descriptor to encoder.b and hands the value
 * to AppSettings2.write$Self. deserialize reads elements into locals, sets one bit in bitField0
 * for each element it reads, and passes everything to the AppSettings2 constructor. a() returns
 * one entry per element, in the same index order.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith("")) object SettingsSerializer2 : HJ<AppSettings2> {
   /**
    * Eighteen entries, set once in init; index 4 names the descriptor and fourteen other entries
    * name its elements.
    */
   private val strings: Array<String>

   public override val descriptor: GB

   init {
      // The string table is stored as length-prefixed chunks in two encoded blobs.
      val decoded = arrayOfNulls<String>(18)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk's length and the key are fixed here; each later length is the code of the
      // char that follows the previous chunk.
      var chunkLength = 5
      var position = -1
      var key = 98
      var secondBlob = false
      while (true) {
         // Skips the length char; on the first pass it moves position from -1 to 0. Example: a
         // chunk of 5 at 0..4 leaves position at 5, char 5 gives the next length, and the next
         // chunk starts at 6.
         position++
         decoded[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
         position += chunkLength
         if (position < blobLength) {
            chunkLength = blob[position].code
            continue
         }
         // The second blob is reached exactly once, with its own first length of 16 and key 79;
         // running off its end stops the loop.
         if (secondBlob) {
            break
         }
         secondBlob = true
         blob = ""
         blobLength = blob.length
         chunkLength = 16
         position = -1
         key = 79
      }
      strings = decoded as Array<String>

      // The 14 here matches the fourteen desc.a calls below and the index range 0..13 that
      // deserialize accepts.
      val desc = H5(strings[4], this, 14)
      desc.a(strings[14], true)
      desc.a(strings[6], true)
      desc.a(strings[5], true)
      desc.a(strings[7], true)
      desc.a(strings[2], true)
      desc.a(strings[10], true)
      desc.a(strings[8], true)
      desc.a(strings[11], true)
      desc.a(strings[16], true)
      desc.a(strings[17], true)
      desc.a(strings[13], true)
      desc.a(strings[12], true)
      desc.a(strings[15], true)
      desc.a(strings[9], true)
      descriptor = desc
   }

   public override fun b(): Array<Gj<*>> {
      return HK.a(this)
   }

   public override fun serialize(encoder: Hf, value: AppSettings2) {
      val desc: GB = this.descriptor
      val output: Hb = encoder.b(desc)
      AppSettings2.`write$Self`(value, output, desc)
      output.a(desc)
   }

   /**
    * Locals keep their defaults for any element the input never supplies.
    */
   public override fun deserialize(decoder: Hd): AppSettings2 {
      val desc: GB = this.descriptor
      var autoUpdate: Boolean = false
      var enabled: Boolean = false
      var betaChannel: Boolean = false
      var notifyEnabled: Boolean = false
      var minimized: Boolean = false
      var installPath: String? = null
      var checkOnStart: Boolean = false
      var downloadUrl: String? = null
      var locale: String? = null
      var silentMode: Boolean = false
      var userToken: String? = null
      // Bit i is set when element i is read. Example: reading indices 0 and 5 gives 1 or 32 = 33.
      var bitField0: Int = 0
      var telemetryEnabled: Boolean = false
      var deserializationError: Boolean = false
      var channelName: String? = null
      var items: List<String>? = null
      val guard: Array<String>? = StringHolder.strings()
      val input: G9 = decoder.e(desc)
      // On this branch all 14 elements are read in index order with no index lookup, and every bit
      // is marked. If guard is null, the flag is set so that the index loop below is skipped.
      if (input.b()) {
         userToken = input.b(desc, 0, Il.b) as String?
         autoUpdate = input.a(desc, 1)
         checkOnStart = input.a(desc, 2)
         notifyEnabled = input.a(desc, 3)
         betaChannel = input.a(desc, 4)
         installPath = input.b(desc, 5, Il.b) as String?
         silentMode = input.a(desc, 6)
         telemetryEnabled = input.a(desc, 7)
         minimized = input.a(desc, 8)
         channelName = input.i(desc, 9)
         items = input.a(desc, 10, Hj(Il.b)) as List<String>?
         downloadUrl = input.b(desc, 11, Il.b) as String?
         locale = input.i(desc, 12)
         enabled = input.a(desc, 13)
         bitField0 = Int.MAX_VALUE
         if (guard == null) {
            deserializationError = true
         }
      }

      if (!deserializationError) {
         while (true) {
            val index: Int = input.b(desc)
            // -1 is the only value that ends the loop normally.
            if (index == -1) {
               break
            }
            // Any other index outside 0..13 raises bo with that index.
            if (index < 0 || index > 13) {
               throw bo(index)
            }

            // Without a guard table each element is read on its own; with one, reading runs on through the later elements.
            if (index <= 0) {
               userToken = input.b(desc, 0, Il.b, userToken) as String?
               bitField0 = bitField0 or 1
               if (guard == null) {
                  continue
               }
            }
            if (index <= 1) {
               autoUpdate = input.a(desc, 1)
               bitField0 = bitField0 or 2
               if (guard == null) {
                  continue
               }
            }
            if (index <= 2) {
               checkOnStart = input.a(desc, 2)
               bitField0 = bitField0 or 4
               if (guard == null) {
                  continue
               }
            }
            if (index <= 3) {
               notifyEnabled = input.a(desc, 3)
               bitField0 = bitField0 or 8
               if (guard == null) {
                  continue
               }
            }
            if (index <= 4) {
               betaChannel = input.a(desc, 4)
               bitField0 = bitField0 or 16
               if (guard == null) {
                  continue
               }
            }
            if (index <= 5) {
               installPath = input.b(desc, 5, Il.b, installPath) as String?
               bitField0 = bitField0 or 32
               if (guard == null) {
                  continue
               }
            }
            if (index <= 6) {
               silentMode = input.a(desc, 6)
               bitField0 = bitField0 or 64
               if (guard == null) {
                  continue
               }
            }
            if (index <= 7) {
               telemetryEnabled = input.a(desc, 7)
               bitField0 = bitField0 or 128
               if (guard == null) {
                  continue
               }
            }
            if (index <= 8) {
               minimized = input.a(desc, 8)
               bitField0 = bitField0 or 256
               if (guard == null) {
                  continue
               }
            }
            if (index <= 9) {
               channelName = input.i(desc, 9)
               bitField0 = bitField0 or 512
               if (guard == null) {
                  continue
               }
            }
            if (index <= 10) {
               items = input.a(desc, 10, Hj(Il.b), items) as List<String>?
               bitField0 = bitField0 or 1024
               if (guard == null) {
                  continue
               }
            }
            if (index <= 11) {
               downloadUrl = input.b(desc, 11, Il.b, downloadUrl) as String?
               bitField0 = bitField0 or 2048
               if (guard == null) {
                  continue
               }
            }
            if (index <= 12) {
               locale = input.i(desc, 12)
               bitField0 = bitField0 or 4096
               if (guard == null) {
                  continue
               }
            }
            // Index 13 is reached directly or, with a guard, by falling through. Example: with a
            // guard and index 11, elements 11, 12 and 13 are read, bits 2048, 4096 and 8192 are
            // added, and the loop then stops.
            enabled = input.a(desc, 13)
            bitField0 = bitField0 or 8192
            if (guard != null) {
               break
            }
         }
      }

      // Called after every read and before the value is built.
      input.a(desc)
      return AppSettings2(bitField0, userToken, autoUpdate, checkOnStart, notifyEnabled, betaChannel, installPath, silentMode, telemetryEnabled, minimized, channelName, items, downloadUrl, locale, enabled, null)
   }

   public override fun a(): Array<Gj<*>> {
      // Entries 0, 5 and 11 are wrapped in Gx.a, matching the elements that deserialize reads with
      // Il.b and casts to String?. Entry 10 is Hj(Il.b), the same form used to read items.
      return arrayOf<Gj<*>>(Gx.a(Il.b), HD.b, HD.b, HD.b, HD.b, Gx.a(Il.b), HD.b, HD.b, HD.b, Il.b, Hj(Il.b), Gx.a(Il.b), Il.b, HD.b)
   }

   /**
    * Only a one-char chunk is changed, by XOR with 0x6b on its single char; longer chunks are
    * returned unchanged.
    */
   private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
         chars[0] = (chars[0].code xor 0x6b).toChar()
      }
      return chars
   }

   /**
    * Each char is XORed with key xor a salt picked by index % 7, so the salts repeat every seven
    * chars. Example: index 8 gives salt 28, and with key 98 the char is XORed with 126. The result
    * is interned.
    */
   private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
         val salt = when (index % 7) {
            0 -> 9
            1 -> 28
            2 -> 67
            3 -> 33
            4 -> 88
            5 -> 90
            else -> 107
         }
         chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
   }
}
