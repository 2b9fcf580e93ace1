/*
 * Holds an AppDescriptor and a ConfirmationDialogData as an immutable message with value equality.
 * The public constructor takes both directly, the hidden constructor rebuilds them from a presence
 * bitmask and rejects input lacking either, and writeSelf emits them at element indexes 0 and 1
 * after the base class's part. Error and toString text comes from the strings table, which is
 * built once when the class loads.
 */
package com.jetbrains.toolbox

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ConfirmationDialogData
import com.jetbrains.toolbox.serialization.ConfirmationDialogDataSerializer
import com.jetbrains.toolbox.serialization.ConnectionInfoSerializer

@Gq
class ConnectionMessage : EncodableBase {
   private val connection: AppDescriptor
   private val app: ConfirmationDialogData

   constructor(connection: AppDescriptor, app: ConfirmationDialogData) : super() {
      this.connection = connection
      this.app = app
   }

   @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
   constructor(
      seen1: Int,
      connection: AppDescriptor?,
      app: ConfirmationDialogData?,
      serializationConstructorMarker: Ij?
   ) : super(seen1, null) {
      // Bit 1 of seen1 marks connection as present and bit 2 marks app; seen1 = 3 passes both
      // checks, while seen1 = 1 assigns connection and then throws at the app check.
      if ((seen1 and 1) == 0) {
         throw bn(strings[5])
      }
      this.connection = connection!!
      if ((seen1 and 2) == 0) {
         throw bn(strings[4])
      }
      this.app = app!!
   }

   override fun toString(): String {
      return StringBuilder().append(strings[3]).append(connection).append(strings[0]).append(app).append("").toString()
   }

   override fun hashCode(): Int {
      // Hash codes 2 and 5 give 2 * 31 + 5 = 67.
      return this.connection.hashCode() * 31 + this.app.hashCode();
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) {
         return true;
      } else {
         if (other is ConnectionMessage) {
            if (this.connection == other.connection && this.app == other.app) {
               return true
            }
         }

         return false;
      }
   }

   companion object {
      /**
       * Both calls append to one list, so the second call's entries follow the first call's in the
       * indexes used by strings[...].
       */
      private val strings: Array<String> = ArrayList<String>().also {
         readSegments("", 20, 124, it)
         readSegments("", 6, 16, it)
      }.toTypedArray()

      @JvmStatic
      fun writeSelf(
         self: ConnectionMessage,
         output: Hb,
         serialDesc: GB
      ) {
         EncodableBase.writeSelf(self, output, serialDesc)
         // Element indexes 0 and 1 match the seen1 bits 1 and 2 checked by the hidden constructor.
         output.a(serialDesc, 0, ConnectionInfoSerializer.INSTANCE, self.connection)
         output.a(serialDesc, 1, ConfirmationDialogDataSerializer.INSTANCE, self.app)
      }

      // Splits a packed string into length-prefixed segments and decodes each one
      private fun readSegments(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
         // After the first segment, sized by firstLength, the char at the current offset gives the
         // next length as its code and is then skipped: firstLength 3 with code 2 at offset 3
         // yields segments at offsets 0–2 and 4–5.
         var length = firstLength
         var offset = 0
         while (true) {
            into.add(decode(key, prepare(packed.substring(offset, offset + length))))
            offset += length
            if (offset >= packed.length) {
               return
            }
            length = packed[offset].code
            offset++
         }
      }

      private fun prepare(text: String): CharArray {
         val chars = text.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7c).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // The mask repeats every 7 indexes; with key 20, index 0 is XORed with 20 xor 30 = 10.
            val mask = when (index % 7) {
               0 -> 30
               1 -> 87
               2 -> 15
               3 -> 7
               4 -> 94
               5 -> 126
               else -> 124
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
