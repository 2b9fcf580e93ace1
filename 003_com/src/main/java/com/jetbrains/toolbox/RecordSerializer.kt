/*
 * Reads and writes PluginDescriptor records as three string fields through the Hy interface. At
 * initialization the object fills a string table, then registers three entries on an HU builder;
 * their order fixes field indices 0, 1 and 2, which every read and write uses. a(decoder) collects
 * the fields into locals and records which ones were seen in a bit mask. a(encoder) leaves field
 * output to PluginDescriptor.write, and b lists one H8.b per field in the same order.
 */
package com.jetbrains.toolbox

import b.b.Ge
import b.b.Gj
import b.b.Gn
import b.b.Gp
import b.b.YM
import b.b.b.H8
import b.b.b.HU
import b.b.b.Hy
import b.b.b.Hz

object RecordSerializer : Hy<PluginDescriptor> {
  private val strings: Array<String>

  private val descriptor: Gp

  init {
    // The string table is stored in two xor-encoded chunked sections.
    val decoded = arrayOfNulls<String>(9);
    var count = 0;
    var data = "";
    var dataLength = data.length;
    var chunkLength = 11;
    var position = -1;
    var key = 91;
    var secondPass = false;
    while (true) {
      position++;
      decoded[count++] = decryptString(key, toXorChars(data.substring(position, position + chunkLength)));
      position += chunkLength;
      if (position < dataLength) {
        chunkLength = data[position].code;
        continue;
      }
      if (secondPass) {
        break;
      }
      data = "";
      dataLength = data.length;
      // The second section starts with its own chunk length 3 and key 110, and secondPass ends the
      // loop once that section runs out.
      chunkLength = 3;
      position = -1;
      key = 110;
      secondPass = true;
    }
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>;

    // The 3 passed here equals the number of entries registered below, and the call order maps
    // strings[5], strings[0] and strings[2] to indices 0, 1 and 2.
    val builder = HU(strings[4], this, 3);
    builder.a(strings[5], false);
    builder.a(strings[0], false);
    builder.a(strings[2], false);
    descriptor = builder;
  }

  override fun a(): Gp = descriptor

  /**
   * This two-argument form delegates to Hz.a with this serializer and casts the result back to
   * PluginDescriptor.
   */
  override fun a(decoder: Ge, old: PluginDescriptor): PluginDescriptor = Hz.a(this, decoder, old) as PluginDescriptor

  override fun a(decoder: Ge): PluginDescriptor {
    val guard = com.jetbrains.toolbox.InstalledApp.buffer;
    val desc = this.descriptor;
    // Bit mask of the fields that were read.
    var seen = 0;
    // Any field the input never supplies stays null, and it reaches the PluginDescriptor
    // constructor as null.
    var first: String? = null;
    var second: String? = null;
    var third: String? = null;
    val input = decoder.a(desc, *emptyArray<Gn<*>>());
    var done = false;
    // When input.c() is true, all three fields are read in order and seen becomes Int.MAX_VALUE,
    // so every bit reads as set. With a null InstalledApp.buffer, done stays false and the index
    // loop below still runs afterwards.
    if (input.c()) {
      first = input.i(desc, 0);
      second = input.i(desc, 1);
      third = input.i(desc, 2);
      seen = Int.MAX_VALUE;
      done = guard != null;
    }

    if (!done) {
      loop@ while (true) {
        // An index of -1 ends the loop, and any index outside 0 to 2 throws YM. With a non-null
        // InstalledApp.buffer, each index reads only its own field. With a null one, the cases
        // fall through: index 0 also reads fields 1 and 2, then the loop ends with seen = 1 | 2 |
        // 4 = 7.
        val index = input.b(desc);
        when (index) {
          -1 -> break@loop
          0 -> {
            first = input.i(desc, 0);
            seen = seen or 1;
            if (guard != null) {
              continue@loop;
            }
          }
          1, 2 -> {}
          else -> throw YM(index)
        }

        // Index 2 skips field 1 and reads only field 2. Reading indices 0 and 2 one at a time
        // leaves seen = 1 | 4 = 5.
        if (index != 2) {
          second = input.i(desc, 1);
          seen = seen or 2;
          if (guard != null) {
            continue@loop;
          }
        }

        third = input.i(desc, 2);
        seen = seen or 4;
        if (guard == null) {
          break@loop;
        }
      }
    }

    // input.a(desc) is called once reading is finished and before the record is built.
    input.a(desc);
    return PluginDescriptor(seen, first, second, third, null);
  }

  override fun a(encoder: Gj, obj: PluginDescriptor) {
    val desc = this.descriptor;
    val output = encoder.a(desc, *emptyArray<Gn<*>>());
    // Field output is left to PluginDescriptor.write, and output.a(desc) is called only after it
    // returns.
    PluginDescriptor.write(obj, output, desc);
    output.a(desc);
  }

  /**
   * There is one H8.b per field, in the same order as the descriptor entries.
   */
  override fun b(): Array<Gn<*>> = arrayOf<Gn<*>>(H8.b, H8.b, H8.b)

  private fun toXorChars(value: String): CharArray {
    val chars = value.toCharArray();
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 11).toChar();
    }

    return chars;
  }

  private fun decryptString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (key xor when (index % 7) {
        0 -> 126
        1 -> 80
        2 -> 101
        3 -> 112
        4 -> 27
        5 -> 51
        else -> 11
      })).toChar();
    }

    return String(chars).intern();
  }
}
