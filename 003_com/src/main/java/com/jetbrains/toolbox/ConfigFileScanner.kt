/*
 * Gathers configuration directories and passes each file in them that passes NameSuffixFilter to a
 * callback, as its absolute path plus the properties read from it. listConfigFiles builds the
 * default directory list from AppDirectories, and scanFiles falls back to that list when it is
 * given no directories. A string table in the companion is filled once when the companion is
 * initialized, and it supplies the child directory name.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sU
import kotlin.jvm.a.vB
import kotlin.si

class ConfigFileScanner private constructor() {
  fun listConfigFiles(): List<File> {
    // The child directory under homeDir goes through sU.a together with existingDirs only when it
    // exists on disk; otherwise existingDirs is returned as is.
    val configDir = FileUtils.childFile(AppDirectories.Companion.instance.homeDir, strings[1]);
    return if (configDir.exists()) sU.a(AppDirectories.Companion.instance.existingDirs, configDir) else AppDirectories.Companion.instance.existingDirs;
  }

  fun scanFiles(dirs: List<File> = sU.a(), callback: vB<in String, in Map<String, String>, si>) {
    val guard = com.jetbrains.toolbox.InstalledApp.buffer;
    for (dir in if (dirs.isEmpty()) listConfigFiles() else dirs) {
      // File.listFiles returns null when the path is not a listable directory, so such an entry
      // contributes no files instead of failing the scan.
      val files = dir.listFiles(NameSuffixFilter) ?: emptyArray<File>();
      for (file in files) {
        val properties = FileUtils.readProperties(file);
        val path = file.absolutePath;
        callback.a(path, properties);
        // While InstalledApp.buffer is null, the scan stops after the first file of the first
        // directory. When it is non-null, every matching file in every directory reaches the
        // callback.
        if (guard == null) {
          break;
        }
      }

      if (guard == null) {
        return;
      }
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      // The string table is stored in two xor-encoded chunked sections.
      val decoded = arrayOfNulls<String>(4);
      var count = 0;
      var data = "";
      var dataLength = data.length;
      var chunkLength = 7;
      var position = -1;
      var key = 27;
      var secondPass = false;
      while (true) {
        // position starts at -1 so the first chunk begins at index 0. The character right after
        // each chunk holds the next chunk's length: a 7-character first chunk spans indices 0 to
        // 6, and the next length sits at index 7.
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
        chunkLength = 23;
        position = -1;
        key = 48;
        secondPass = true;
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>;
    }

    private fun toXorChars(value: String): CharArray {
      val chars = value.toCharArray();
      if (chars.size < 2) {
        // Only single-character chunks get this extra xor with a fixed value before decryptString
        // runs.
        chars[0] = (chars[0].code xor 57).toChar();
      }

      return chars;
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by index % 7, so index 8 uses the same mask as
        // index 1. The result is interned, so equal entries share one instance.
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
          0 -> 37
          1 -> 10
          2 -> 41
          3 -> 124
          4 -> 62
          5 -> 63
          else -> 57
        })).toChar();
      }

      return String(chars).intern();
    }
  }
}
