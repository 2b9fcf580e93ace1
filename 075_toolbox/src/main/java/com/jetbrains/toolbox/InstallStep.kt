/*
 * Installs an item by comparing a supplied record r with the item's current on-disk state, then
 * rewriting the item's temp options file where they differ. createRecord builds a record from the
 * install info's version, the options file header and a canonical directory from two options.
 * install first builds that record and stores the provider's saved value for the item. If a flag
 * is present in r, it instead rewrites through the provider, cleans the item and stops. Otherwise
 * each version or directory mismatch rewrites the temp file through FileUtil.useFile and then
 * calls AppCleaner.applySettings.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class InstallStep(private val provider: Listener) : PluginInstaller {

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Strings are kept encrypted in two blocks and decoded once when the class is initialized.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(29)
      val count = decodeInto(result, 0, "", 17, 4)
      decodeInto(result, count, "", 68, 76)
      return result as Array<String>
    }

    // Each chunk is prefixed by its length; the first chunk length is given.
    private fun decodeInto(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var count = start
      var chunkLength = firstLength
      var index = -1
      while (true) {
        index++
        target[count++] = decrypt(key, prepare(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= data.length) return count
        chunkLength = data[index].code
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 101
          1 -> 42
          2 -> 97
          3 -> 125
          4 -> 87
          5 -> 40
          else -> 34
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  override val name: String
    get() = strings[0]

  override fun createRecord(item: AppItem): fR? {
    val cp = item.source.installInfo
    // A null result makes install skip all of its work.
    if (cp == null || cp.version.isEmpty()) return null
    val result = buildObject()
    result.a(strings[9], readVersion(cp))

    val op = try {
      loadOptions(item)
    } catch (e: Throwable) {
      // A failure to read the options file goes to ErrorReporter.wrapError with the cause's
      // message appended.
      ErrorReporter.wrapError(
        strings[10] + strings[21] + e.message,
        e
      )
    }

    val version = op.headerValue
    result.a(strings[3], version)

    // An empty string stands in when the two options don't resolve, so this key is always written.
    val canonical = FileUtil.resolveCanonical(op.getOption(strings[16]), op.getOption(strings[18])) ?: ""
    result.a(strings[7], canonical)
    return result
  }

  override fun install(r: fR, item: AppItem) {
    W7.b(strings[23] + r)

    val jsonState = try {
      createRecord(item)
    } catch (e: Throwable) {
      ErrorReporter.wrapError(strings[17] + strings[13] + e.message, e)
    }

    if (jsonState != null) {
      val storedState = try {
        provider.loadValueFor(item)
      } catch (e: Throwable) {
        ErrorReporter.wrapError(strings[2] + strings[21] + e.message, e)
      } ?: buildObject()

      // A failure in withValue is only logged, and clean still runs before the early return.
      if (Listener.getBoolean(r, strings[24]) != null) {
        try {
          provider.withValue(item.channelInfo, RewriteAction)
        } catch (e: Throwable) {
          W7.d(e, strings[22] + e.message)
        }
        AppCleaner.clean(item)
        return
      }

      try {
        provider.storeValueFor(item, storedState)
      } catch (e: Throwable) {
        ErrorReporter.wrapError(strings[25] + strings[21] + e.message, e)
      }

      val tmp = FileUtil.tempFile(item)
      // The version check below reads this file, so it must already exist.
      if (!tmp.exists()) ErrorReporter.wrapError(strings[4] + tmp)
      val currentVersion = loadOptions(item).headerValue

      // r must carry this key, otherwise the error path is taken.
      val lastVersion = Listener.getString(r, strings[12]) ?: ErrorReporter.wrapError(strings[8])
      if (currentVersion != lastVersion) {
        W7.b(strings[6] + currentVersion + strings[14] + lastVersion)
        // Version and directory are checked separately, so one call can rewrite the file and apply
        // settings twice.
        FileUtil.useFile(tmp, WriteNameAction(lastVersion))
        AppCleaner.applySettings(item)
      }

      // The directory is taken from the freshly built record and compared with the one carried by
      // r.
      val lastDir = Listener.getString(jsonState, strings[15])
      val currentDir = Listener.getString(r, strings[7])

      if (lastDir != currentDir) {
        W7.b(strings[19] + lastDir + strings[20] + currentDir)
        FileUtil.useFile(tmp, DirectoryPathsAction(currentDir))
        AppCleaner.applySettings(item)
      }
    }
  }

  private fun loadOptions(item: AppItem): OptionsFile {
    val oldFile = FileUtil.tempFile(item)
    return OptionsFile.parse(oldFile)
  }

  private fun readVersion(info: InstallInfo): String {
    val curVersion = info.label
    // A label without a header value is logged and replaced by a fixed fallback string.
    return OptionsFile.parseText(curVersion).headerValue ?: run {
      W7.d(strings[27] + curVersion)
      strings[5]
    }
  }
}
