/*
 * Defines an immutable message with two flags, an optional label and version, a list of
 * compatibility issues, an ItemBundle of filter options, and a currentVersion string that no
 * public constructor accepts. Public construction fills currentVersion from strings[1], and the
 * hidden bitmask constructor restores each field or falls back to its default. writeSelf emits
 * each field at indexes 0 to 6 only when it differs from its default or output.a(serialDesc,
 * index) returns true. equals, hashCode and toString cover only the first six fields, so
 * currentVersion never affects equality.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il

import com.jetbrains.toolbox.serialization.ContainerSerializer2
import com.jetbrains.toolbox.serialization.Descriptor

@Gq
class VersionCheckMessage : EncodableBase {
   private val active: Boolean
   private val label: String?
   private val version: Descriptor?
   private val running: Boolean
   @Gp("compatibility_issues")
   private val compatibilityIssues: List<String>
   @Gp("filter_options")
   private val filterOptions: ItemBundle
   @Gp("current_version")
   private val currentVersion: String

   constructor(
      active: Boolean = false,
      label: String? = null,
      version: Descriptor? = null,
      running: Boolean = false,
      compatibilityIssues: List<String> = emptyList(),
      filterOptions: ItemBundle = ItemBundle(emptyList())
   ) : super() {
      this.active = active
      this.label = label
      this.version = version
      this.running = running
      this.compatibilityIssues = compatibilityIssues
      this.filterOptions = filterOptions
      // currentVersion is not a parameter, so every publicly built instance, including those from
      // withRunning, gets strings[1].
      this.currentVersion = strings[1]
   }

   /**
    * Passes the same values as the defaults above, giving an explicit no-argument constructor.
    */
   constructor() : this(false, null, null, false, emptyList(), ItemBundle(emptyList()))

   @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
   constructor(
      seen1: Int,
      active: Boolean,
      label: String?,
      version: Descriptor?,
      running: Boolean,
      compatibilityIssues: List<String>?,
      filterOptions: ItemBundle?,
      currentVersion: String?,
      serializationConstructorMarker: Ij?
   ) : super(seen1, null) {
      // A non-null guard makes every field fall back to its default
      val guard = EncodableBase.guardArray()
      // Bits 0x01 through 0x40 map to the fields in declaration order; seen1 = 0x03 keeps active
      // and label from the arguments and gives every later field its default.
      this.active = if ((seen1 and 1) != 0 && guard == null) active else false
      this.label = if ((seen1 and 2) != 0 && guard == null) label else null
      this.version = if ((seen1 and 4) != 0 && guard == null) version else null
      this.running = if ((seen1 and 8) != 0 && guard == null) running else false
      // For these non-null fields, a set bit requires a non-null argument, since !! throws
      // otherwise.
      this.compatibilityIssues = if ((seen1 and 0x10) != 0 && guard == null) compatibilityIssues!! else emptyList()
      this.filterOptions = if ((seen1 and 0x20) != 0 && guard == null) filterOptions!! else ItemBundle(emptyList())
      // A missing currentVersion falls back to strings[12], the same value writeSelf compares
      // against.
      this.currentVersion = if ((seen1 and 0x40) != 0 && guard == null) currentVersion!! else strings[12]
   }

   fun withRunning(running: Boolean): VersionCheckMessage {
      // Copies the other five constructor fields; currentVersion is not copied but reset to
      // strings[1] by the primary constructor.
      return VersionCheckMessage(active, label, version, running, compatibilityIssues, filterOptions);
   }

   override fun toString(): String {
      return StringBuilder().append(strings[8]).append(active).append(strings[3]).append(label)
         .append(strings[0]).append(version).append(strings[5]).append(running)
         .append(strings[6]).append(compatibilityIssues).append(strings[2]).append(filterOptions)
         .append("").toString()
   }

   override fun hashCode(): Int {
      // Null counts as 0 and booleans as 1 or 0: active true and a null label give 1, then 1 * 31
      // + 0 = 31, before version is folded in.
      var result = if (this.active) 1 else 0
      result = result * 31 + (this.label?.hashCode() ?: 0)
      result = result * 31 + (this.version?.hashCode() ?: 0)
      result = result * 31 + (if (this.running) 1 else 0)
      result = result * 31 + this.compatibilityIssues.hashCode()
      return result * 31 + this.filterOptions.hashCode()
   }

   override operator fun equals(other: Any?): Boolean {
      if (this !== other) {
         if (other is VersionCheckMessage) {
            if (this.active == other.active && this.label == other.label && this.version == other.version
               && this.running == other.running
               && this.compatibilityIssues == other.compatibilityIssues
               && this.filterOptions == other.filterOptions) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   companion object {
      private val strings: Array<String> = ArrayList<String>().also {
         // Two passes with keys 100 and 47 fill one list; the code reads entries up to index 12.
         readSegments("", 12, 100, it)
         readSegments("", 6, 47, it)
      }.toTypedArray()

      @JvmStatic
      fun writeSelf(
         self: VersionCheckMessage,
         output: Hb,
         serialDesc: GB
      ) {
         EncodableBase.writeSelf(self, output, serialDesc);
         // Index i here matches bit 1 shl i in the hidden constructor, so index 6 pairs with 0x40.
         if (self.active || output.a(serialDesc, 0)) {
            output.a(serialDesc, 0, self.active);
         }

         if (self.label != null || output.a(serialDesc, 1)) {
            // The nullable label and version go through output.b with their serializers, while the
            // other fields use output.a.
            output.b(serialDesc, 1, Il.b, self.label);
         }

         if (self.version != null || output.a(serialDesc, 2)) {
            output.b(serialDesc, 2, ContainerSerializer2.INSTANCE, self.version);
         }

         if (self.running || output.a(serialDesc, 3)) {
            output.a(serialDesc, 3, self.running);
         }

         if (self.compatibilityIssues != emptyList<String>() || output.a(serialDesc, 4)) {
            output.a(serialDesc, 4, Hj(Il.b), self.compatibilityIssues);
         }

         // Builds a fresh ItemBundle(emptyList()) and compares it by equals, matching the fallback
         // both constructors use.
         if (self.filterOptions != ItemBundle(emptyList()) || output.a(serialDesc, 5)) {
            output.a(serialDesc, 5, ItemBundleSerializer.INSTANCE, self.filterOptions);
         }

         if (self.currentVersion != strings[12] || output.a(serialDesc, 6)) {
            output.a(serialDesc, 6, self.currentVersion);
         }
      }

      // Splits a packed string into length-prefixed segments and decodes each one
      private fun readSegments(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
         // The same segment walk as in ConnectionMessage: firstLength sizes the first piece, then
         // each following char code gives the length of the next piece.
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
            // One-character input gets an extra XOR with 0x19 first.
            chars[0] = (chars[0].code xor 0x19).toChar()
         }
         return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            // With key 100, index 0 is XORed with 100 xor 118 = 18, and the masks repeat every
            // seven characters.
            val mask = when (index % 7) {
               0 -> 118
               1 -> 125
               2 -> 2
               3 -> 33
               4 -> 32
               5 -> 110
               else -> 25
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
