/*
 * Converts between JSON nodes and product, task and dialog data. fromJson builds a ProductInfo2
 * from one child node and rejects incomplete results. toJson and toFullJson both start from
 * createJsonObject, and toFullJson then adds patch or expiry fields depending on the task.
 * putTokenFields nests a dialog option under a fixed key. All keys come from a string table filled
 * once when the companion is initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.r9

class SessionJsonMapper private constructor() {
  fun fromJson(node: fR): ProductInfo2? {
    // The child is passed through JsonNodeOps.asObjectOrEmpty before ProductInfo2 wraps it. Any
    // result for which isComplete returns false comes back as null.
    val info = ProductInfo2(JsonNodeOps.asObjectOrEmpty(node.a(strings[6])));
    return if (!info.isComplete()) null else info;
  }

  fun createJsonObject(version: ProductInfo2): fR {
    val node = JsonNodeOps.objectOf();
    return node;
  }

  fun toJson(app: InstalledApp): fR = this.createJsonObject(app.getSettings());

  fun toFullJson(task: DownloadTask): fR {
    val guard = com.jetbrains.toolbox.InstalledApp.buffer;
    val version = task.getVersion();
    val node = this.createJsonObject(version);
    val patchSet = task.getPatchSet();
    // With a patch set, the node gets the set's total size, a true flag and the patch count. A
    // non-null InstalledApp.buffer returns here; a null one falls through and also writes the
    // expiry and a false flag under a different key.
    if (patchSet != null) {
      node.a(strings[15], patchSet.totalSize());
      node.a(strings[12], true);
      node.a(strings[5], patchSet.getPatches().size);
      if (guard != null) {
        return node;
      }
    }

    // This is reached when the task has no patch set, or when the buffer is null: the version's
    // expiry and a false flag are written.
    node.a(strings[11], version.getExpiry());
    node.a(strings[1], false);
    return node;
  }

  fun putTokenFields(option: DialogOption?, node: fR) {
    if (option != null) {
      // A null option leaves the node unchanged. Otherwise one nested object with four entries (a
      // true flag, the id, the title and the cancelable state) is stored under strings[8].
      node.a(strings[8], JsonNodeOps.objectOf(r9.a(strings[9], true), r9.a(strings[14], option.getId()), r9.a(strings[4], option.getTitle()), r9.a(strings[0], option.isCancelable())));
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // The string table is stored in two xor-encoded chunked sections.
      val decoded = arrayOfNulls<String>(16);
      var count = 0;
      var data = "";
      var dataLength = data.length;
      var chunkLength = 10;
      var position = -1;
      var key = 117;
      var secondPass = false;
      while (true) {
        // The two sections are read in turn, each with its own first chunk length and key, and
        // secondPass stops the loop once the second section's data runs out.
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
        chunkLength = 11;
        position = -1;
        key = 118;
        secondPass = true;
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>;
    }

    private fun toXorChars(value: String): CharArray {
      val chars = value.toCharArray();
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 25).toChar();
      }

      return chars;
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Each character is xored with the key combined with a mask picked by index % 7, then the
        // string is interned.
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
          0 -> 37
          1 -> 76
          2 -> 4
          3 -> 94
          4 -> 72
          5 -> 51
          else -> 25
        })).toChar();
      }

      return String(chars).intern();
    }
  }
}
