/*
 * Builds a list of installed applications from encoded descriptors and from small info files found
 * next to installation directories. scanItems decodes each item into the index map (one entry per
 * id) and collects lowercase keywords from item descriptions and paths, then calls onScanFinished
 * before returning the shared results list. Entries appended by indexFile, indexFileContents or
 * addResult while onScanFinished runs therefore end up in the returned list. results is cleared at
 * the start of each scan, but index and keywords are not, so they accumulate across scans.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.io.IOException
import java.util.Locale

abstract class AbstractFileIndexer {
  private val index = mutableMapOf<String?, fR>()
  private val keywords = mutableListOf<String>()
  private val results = mutableListOf<InstalledApp>()

  /**
   * Returns the same mutable list object on every call, so a caller holding an earlier result sees
   * it cleared and refilled by the next scan.
   */
  fun scanItems(items: List<EncodedContent>): List<InstalledApp> {
    val debug = InstalledApp.buffer
    results.clear()
    for (item in items) {
      try {
        val obj = item.withAuth()
        val filteredId = obj.a(strings[52])?.objectOrEmpty()?.a(strings[10])?.c("")
        if (filteredId.isNullOrEmpty() && null != debug) continue
        // Duplicate ids are resolved against the entry already stored under that id.
        val previousId = index[filteredId]
        if (previousId != null) {
          // Reads the build number of the stored entry, defaulting to 0 when it is absent.
          val buildNumber = previousId.a(strings[51]).objectOrEmpty().a(strings[45]).intOrDefault(0)
          // keep the entry already indexed for this id
          if (item.buildNumber >= buildNumber && null != debug) continue
        }
        // The new entry replaces any earlier one under this id, including a null or empty id.
        index[filteredId] = obj
        val words = item.description.split(" ")
        val nonBlankWords = mutableListOf<String>()
        for (word in words) {
          if (word.isBlank()) continue
          nonBlankWords.add(word)
          if (null == debug) break
        }
        for (word in nonBlankWords) {
          val cleared = word.trim().lowercase(Locale.getDefault())
          // Words of three characters or fewer are dropped, e.g. "ide" is skipped while "studio"
          // is kept.
          if (cleared.length > 3) {
            keywords.add(cleared)
          }
          if (null == debug) break
        }
        // The whole item path, lowercased, also becomes a keyword when longer than three
        // characters.
        val extracted = item.path.lowercase(Locale.getDefault())
        if (extracted.length > 3) {
          keywords.add(extracted)
        }
      }
      catch (ex: Throwable) {
        // A failing item is logged with its name and path, and the scan moves on to the next item.
        W7.i.d(ex, strings[39] + item.name + ' ' + item.path + strings[44] + ex.message)
      }
      if (null == debug) break
    }
    W7.i.b(strings[11] + index.keys.joinToString(strings[47]))
    W7.i.b(strings[50] + keywords.joinToString(strings[28]))
    onScanFinished()
    return results
  }

  abstract fun onScanFinished()

  /**
   * Tests three fixed substrings case-insensitively, then tests the keywords collected by
   * scanItems, so results depend on a prior scan.
   */
  protected fun isIgnored(pathname: String): Boolean {
    val debug = InstalledApp.buffer
    if (pathname.contains(strings[42], true)) return true
    if (pathname.contains(strings[9], true)) return true
    if (pathname.contains(strings[25], true)) return true

    // a path that mentions any collected keyword is ignored as well
    val lowPathname = pathname.lowercase(Locale.getDefault())
    for (keyword in keywords) {
      if (keyword.length > 3 && lowPathname.contains(keyword)) {
        return true
      }
      if (null == debug) break
    }
    return false
  }

  /**
   * Ignores empty or nonexistent paths. On macOS the path must end with a fixed suffix, and the
   * info file is looked up at a different relative location inside it.
   */
  protected fun indexFile(path: String, javaVmPath: String? = null) {
    val debug = InstalledApp.buffer
    if (path.isEmpty()) return
    val pathFile = File(path)
    if (!(pathFile.exists())) return
    if (PlatformInfo.isMac()) {
      if (!path.endsWith(strings[33])) return
      val macPath = pathFile.canonicalPath
      val infoPlist = File(pathFile, strings[12]).absolutePath
      indexFileContents(macPath, infoPlist)
      if (null != debug) return
    }
    val prodPath = pathFile.canonicalPath
    val prodInfo = File(pathFile, strings[13]).absolutePath
    indexFileContents(prodPath, prodInfo, javaVmPath)
  }

  /**
   * Reads a small info file and turns it into an InstalledApp added to results, matched by label
   * against an entry indexed earlier by scanItems.
   */
  private fun indexFileContents(basePath: String, infoPath: String, customJvm: String? = null) {
    val infoFile = File(infoPath)
    val debug = InstalledApp.buffer
    val infoFileExists = infoFile.exists()
    W7.i.b(strings[23] + infoPath + strings[46] + infoFileExists)
    if (!infoFileExists) return
    val length = infoFile.length()
    // Info files over 1024 bytes are rejected without being read.
    if (length > 1024) {
      W7.i.c(infoPath + strings[27])
      return
    }
    val infoJson = try {
      infoFile.readText()
    }
    catch (ex: IOException) {
      W7.i.c(ex)
      return
    }
    W7.i.b(strings[0] + basePath + strings[17] + infoJson)
    val parentFile = infoFile.parentFile
    val codeWithMeInfo = parentFile.asDirectory(strings[49])
    val explicitInfo = infoJson.split("")
    if (2 != explicitInfo.size) return
    // A descriptor file beside the info file takes priority; if it is missing or fails to parse,
    // one is built from the split info text.
    val infoData = (if (codeWithMeInfo.exists()) {
      try {
        jsonConfig.decodeFromString(PluginDescriptor.serializer(), codeWithMeInfo.readText())
      }
      catch (ex: Throwable) {
        W7.i.c(ex, strings[1])
        null
      }
    } else {
      null
    }) ?: PluginDescriptor(explicitInfo[1], explicitInfo[1], explicitInfo[0])
    // The label must match an id stored by scanItems; otherwise the install is logged and skipped.
    val appInfo = index[infoData.label]
    if (null == appInfo) {
      W7.i.c(strings[7] + infoData.label)
      return
    }
    val editor = appInfo.C()
    val limits = editor.a(strings[19]).objectOrEmpty()
    if (PlatformInfo.isMac()) {
      limits.a(strings[8], false)
    }
    editor.a(strings[29], infoData.name)
    editor.a(strings[32], infoData.path)
    editor.c(strings[48], limits)
    // When the entry names a relative JVM path, that file must exist under basePath or the install
    // is dropped.
    val fixJvmPath = editor.a(strings[48]).objectOrEmpty().a(strings[20]).stringOrDefault("")
    if (fixJvmPath.isNotEmpty()) {
      val javaFile = File(basePath, fixJvmPath)
      if (!javaFile.isFile) {
        W7.i.b(strings[40] + infoJson + strings[22] + fixJvmPath)
        return
      }
    }
    val customJvmFile = if (null != customJvm) {
      File(customJvm)
    } else {
      null
    }
    // A supplied custom JVM is used only if it exists; otherwise a fixed location under basePath
    // is tried.
    val javaFile = if (customJvmFile?.exists() ?: (null == debug)) {
      customJvmFile!!
    } else {
      File(basePath).asDirectory(strings[30]).asDirectory(strings[34])
    }
    if (PlatformInfo.isLinux() && !javaFile.exists()) {
      W7.i.c(strings[41] + basePath)
    }
    // The JVM path is passed as canonical when the file exists and as null otherwise.
    val indexed = InstalledApp.createValid(editor, basePath, strings[24] + infoData.path, if (javaFile.exists()) {
      javaFile.canonicalPath
    } else {
      null
    })
    W7.i.b(strings[35] + indexed + strings[5] + basePath)
    results.add(indexed)
  }

  /**
   * Incomplete results are logged with their description before the add decision.
   */
  protected fun addResult(result: InstalledApp) {
    val debug = InstalledApp.buffer
    if (!result.complete) {
      W7.i.d(strings[37] + result.describe())
      if (null != debug) return
    }
    results.add(result)
  }

  companion object {
    private val strings: Array<String> = loadStrings()

    // builds the table of encoded strings used by this class
    private fun loadStrings(): Array<String> {
      val table = Array(56) { "" }
      var count = 0
      var data = ""
      var length = "".length
      var chunk = '"'.code
      var pos = -1
      outer@ while (true) {
        var key = 18
        pos++
        var part = data.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          // The first chunk in a round uses key 18; the chunk after it uses key 46.
          val decoded = decode(key, prepare(part))
          if (stage == 0) {
            table[count++] = decoded
            pos += chunk
            if (pos >= length) return table
            chunk = data[pos].code
          } else {
            table[count++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = data[pos].code
              continue@outer
            }
            data = ""
            length = "".length
            chunk = 7
            pos = -1
          }
          key = 46
          pos++
          part = data.substring(pos, pos + chunk)
          stage = 0
        }
      }
    }

    /**
     * Only a single-character array is pre-masked with 0x64; longer arrays pass through unchanged.
     */
    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x64).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by its index modulo 7, and the result is
     * interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 95
          1 -> 119
          2 -> 25
          3 -> 30
          4 -> 121
          5 -> 74
          else -> 100
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
