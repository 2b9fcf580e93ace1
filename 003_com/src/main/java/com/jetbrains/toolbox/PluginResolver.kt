/*
 * Selects the analysis results that apply to an item by matching them against installed instances
 * from ManifestScanner. The matching uses a hive string read from the item's root config and a
 * year parsed from its display name. findEntries drives the work: it filters the given entries,
 * adds descriptors for files found under matching instances through collectFiles and
 * buildDescriptor, and appends one settings-based result. It then optionally maps everything
 * through withAutoUpdate. All literal text comes from a table built at initialisation with the
 * same length-prefixed XOR scheme as FileSuffixFilter, from two segments with different keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import org.tinylog.a.W7
import java.io.File

object PluginResolver {
  private val decodedStrings: Array<String> = decodeStrings()

  // Builds the string table from two length-prefixed encoded segments, each with its own key.
  private fun decodeStrings(): Array<String> {
    val result: Array<String?> = arrayOfNulls(50)
    // The count returned for the first segment becomes the start index of the second, so the two
    // segments fill consecutive slots without overwriting each other.
    val count = decodeSegment("", 15, 66, result, 0)
    decodeSegment("", 7, 118, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      out[count++] = decodeChars(key, prepareChars(encoded.substring(pos, pos + length)))
      pos += length
      if (pos >= encoded.length) return count
      length = encoded[pos].code
      pos++
    }
  }

  private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x66).toChar()
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 21
        1 -> 66
        2 -> 59
        3 -> 84
        4 -> 36
        5 -> 12
        else -> 102
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  /**
   * A null listing (for example when path is not a directory), zero matches and more than one
   * match each throw IllegalStateException naming the path. The multiple-match message also lists
   * every match.
   */
  fun findSingleFile(path: File): File {
    val files = path.listFiles(FileSuffixFilter)
    if (files == null) throw IllegalStateException(decodedStrings[39] + path)
    if (files.isEmpty()) throw IllegalStateException(decodedStrings[7] + path)
    if (files.size > 1) throw IllegalStateException(
      decodedStrings[24] + path + decodedStrings[28] + files.joinToString(transform = FileTransforms.path))

    return files.single()
  }

  /**
   * The descriptor carries the caller's name and version, the file name, packageId under three
   * keys and the file checksum, plus a nested object holding the file name. It is created relative
   * to the file's parent directory.
   */
  private fun buildDescriptor(inputInfo: File, appName: String?, appVersion: String?, packageId: String): AnalysisResult {
    val builder = newObject()
    builder.a(decodedStrings[15], f4.f(appName))
    builder.a(decodedStrings[35], f4.f(appVersion))
    builder.a(decodedStrings[4], f4.f(inputInfo.name))
    builder.a(decodedStrings[3], f4.f(packageId))
    builder.a(decodedStrings[23], f4.f(packageId))
    builder.a(decodedStrings[34], f4.f(packageId))
    builder.a(decodedStrings[33], f4.f(FileUtils.fileChecksum(inputInfo)))

    val connectionBuilder = newObject()

    connectionBuilder.a(decodedStrings[29], f4.f(decodedStrings[38]))
    connectionBuilder.a(decodedStrings[21], f4.f(inputInfo.name))

    builder.a(decodedStrings[11], connectionBuilder)

    return AnalysisResult.fileResolver.createFor(builder, inputInfo.parent, decodedStrings[45], null)
  }

  /**
   * Only instances whose short name, wave and hive all equal p, index and guid are used. For each
   * of these, every candidate path that exists under the instance path gets a descriptor. The log
   * line is written for each matching instance, even when no candidate exists.
   */
  private fun collectFiles(entries: List<VsInstance>, index: Int, guid: String?, p: String, candidates: List<String>,
                           metadata: EncodedContent, results: MutableList<AnalysisResult>) {
    for (entry in entries) {
      if (entry.getShortName() == p && entry.getWave() == index && entry.getHive() == guid) {
        for (candidate in candidates) {
          val path = FileUtils.resolve(entry.getPath(), candidate)
          if (path.exists()) results.add(buildDescriptor(path, metadata.channel, metadata.displayName, p))
        }
        W7.i.c(
          decodedStrings[36] + p + decodedStrings[37] + index + decodedStrings[12] + guid + decodedStrings[6] + entry.getPath() + decodedStrings[44] + candidates.joinToString() + decodedStrings[14])
      }
    }
  }

  fun findEntries(entries: List<AnalysisResult>, description: ItemDescriptor): List<AnalysisResult> {
    // Any missing prerequisite gives an empty list. For example, display name "2023.1" yields year
    // 2023, but "abc.1" returns early.
    if (description.current.settings.valueOrNull == null) return emptyList()
    val yearStr = description.currentInfo.displayName.split('.').first()
    val year = yearStr.toIntOrNull() ?: return emptyList()
    val relevant: String? = extractString(description.root)
    if (relevant == null) return emptyList()
    val hives = ManifestScanner.getInstalled()
    val results: MutableList<AnalysisResult> = ArrayList()

    for (entry in entries) {
      // Only reserved-name entries of this hive are considered. The wave is the first dot
      // component of the branch, and entries with a non-numeric wave are skipped.
      if (ReservedNames.isReserved(entry.getName()) && ReservedNames.hiveOf(entry) == relevant) {
        val waveStr = entry.getBranch().split('.').first()
        val wave = waveStr.toIntOrNull() ?: continue
        val prefix = ReservedNames.prefixOf(entry)
        // With prefix "ab" and hive "cd", the compared hive is "_abcd". An entry is kept only if
        // some installed instance has that hive, the year, and a short name of a fixed prefix
        // followed by the wave.
        val fullHive = if (prefix != null) "_$prefix$relevant" else relevant
        val found = hives.any { h: VsInstance ->
          h.getShortName() == decodedStrings[32] + wave && h.getHive() == fullHive && h.getWave() == year
        }
        if (found) results.add(entry)
      }
    }
    // Four fixed short names are probed, each with its own candidate paths. Their descriptors are
    // appended in this order after the filtered entries.
    collectFiles(hives, year, relevant, decodedStrings[48], listOf(decodedStrings[10]),
                 description.currentInfo, results)
    collectFiles(hives, year, relevant, decodedStrings[25], listOf(decodedStrings[43], decodedStrings[0]),
                 description.currentInfo, results)
    collectFiles(hives, year, relevant, decodedStrings[47], listOf(decodedStrings[31]),
                 description.currentInfo, results)
    collectFiles(hives, year, relevant, decodedStrings[8], listOf(decodedStrings[40]),
                 description.currentInfo, results)
    val settingsBuilder = description.current.settings.withFlag(true)
    settingsBuilder.a(decodedStrings[9], fU.b(true))
    settingsBuilder.a(decodedStrings[41], f4.f(decodedStrings[49]))
    settingsBuilder.a(decodedStrings[30]).asObject()
      .a(decodedStrings[5], f4.f(decodedStrings[16] + relevant))
    // The settings-based result is added only when createValid returns non-null.
    val managed = AnalysisResult.fileResolver.createValid(EncodedContent(settingsBuilder))
    if (managed != null) results.add(managed)

    // When the root's boolean field is set, every collected result is mapped through
    // withAutoUpdate(true); otherwise the list is returned as built.
    if (description.root.a(decodedStrings[42]).booleanOrDefault()) return results.map {
      it.withAutoUpdate(true)
    }

    return results
  }

  /**
   * The value two keys deep is returned only when config.l() is true; a missing node also gives
   * null.
   */
  fun extractString(root: fR): String? {
    val config = root.getByPath(decodedStrings[20], decodedStrings[19])
    if (config == null || !config.l()) return null
    return config.asString()
  }

  /**
   * Builds a new list of the same size and order in which every occurrence of one fixed token is
   * replaced, leaving the input list unchanged.
   */
  fun replaceAll(input: List<String>, replacement: String): List<String> {
    val result: MutableList<String> = ArrayList(input.size)
    for (value in input) result.add(value.replace(decodedStrings[17], replacement))
    return result
  }
}
