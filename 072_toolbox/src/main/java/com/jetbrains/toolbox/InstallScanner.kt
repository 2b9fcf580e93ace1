/*
 * Reads an XML options file and turns the project entries it lists into Project records. scan
 * parses the document, gathers project keys from two kinds of option elements into an
 * insertion-ordered map (some with a node list of per-project options), then resolves each key to
 * a path on disk. Each path is checked, given a timestamp, a display name and two Base64
 * descriptors read from its local configuration folder. All literal text (tag names, attribute
 * names, path segments, log messages) comes from the companion's string table, which is decoded
 * once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.Base64
import org.tinylog.a.W9
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * The constructor is private, so instances can only be made from code inside this class or its
 * companion.
 */
class InstallScanner private constructor() {

  /**
   * Returns null, instead of throwing, when no factory or builder is available or parsing fails;
   * both the attempt and any failure are logged with the file path.
   */
  private fun parseDocument(file: File): Document? {
    W9.i.b(InstallScanner.strings[35] + file)
    try {
      val factory = XmlFactoryProvider.factory ?: return null
      val builder = factory.newDocumentBuilder() ?: return null

      return builder.parse(file)
    } catch (error: Throwable) {
      W9.i.b(error, InstallScanner.strings[28] + file)
      return null
    }
  }

  /**
   * A null or empty raw path gives an empty string; otherwise two fixed segments and then the
   * product id are appended to raw, and the absolute path is returned.
   */
  private fun resolveAbsolute(product: ProductInfo, raw: String?): String {
    if (raw.isNullOrEmpty()) return ""

    return FileUtils.resolveFile(
      FileUtils.resolveFile(
        FileUtils.resolveFile(File(raw), InstallScanner.strings[30]),
        InstallScanner.strings[1]
      ),
      product.productId
    ).absolutePath
  }

  /**
   * An empty product name gives an empty list. On macOS, directories in the bin folder that match
   * the name filter are each extended with a segment and the product id, without checking
   * existence. Elsewhere, prefix-matching home directories get two segments and the product id,
   * and only paths that exist are kept.
   */
  private fun listCandidates(product: ProductInfo): List<String> {
    val productName: String = product.productName
    val candidates = ArrayList<String>()
    if (productName.isNotEmpty()) {
      val dirFilter: FileFilter = DirectoryNameFilter(productName)
      val prefixFilter: FileFilter = DirectoryPrefixFilter(productName)

      if (SystemInfo.CurrentPlatform.isMac) {
        val binDir: File = ToolboxPaths.binDir
        val matches: Array<File>? = binDir.listFiles(dirFilter)

        val binCandidates: Collection<String> = matches?.map { file: File ->
          FileUtils.resolveFile(
            FileUtils.resolveFile(
              FileUtils.resolveFile(binDir, file.name),
              InstallScanner.strings[10]
            ),
            product.productId
          ).absolutePath
        } ?: emptyList()

        candidates.addAll(binCandidates)
      } else {
        val children: Array<File>? = ToolboxPaths.homeDir.listFiles(prefixFilter)
        val homeCandidates: Collection<String> = children?.map { file: File ->
          FileUtils.resolveFile(
            FileUtils.resolveFile(
              FileUtils.resolveFile(
                FileUtils.resolveFile(
                  ToolboxPaths.homeDir, file.name
                ), InstallScanner.strings[32]
              ), InstallScanner.strings[1]
            ), product.productId
          ).absolutePath
        }?.filter { path: String -> File(path).exists() } ?: emptyList()

        candidates.addAll(homeCandidates)
      }
    }
    return candidates
  }

  /**
   * Reads the whole file, Base64-encodes it and prepends a fixed table prefix; returns null when
   * the file is absent so callers can substitute a default.
   */
  private fun readEncoded(directory: File, fileName: String, label: String): String? {
    val file = FileUtils.resolveFile(directory, fileName)
    if (file.exists()) {
      val bytes: ByteArray = file.readBytes()
      val encoded: ByteArray = Base64.getEncoder().encode(bytes)
      val descriptorValue: String = InstallScanner.strings[39] + String(encoded)
      W9.i.b(label + InstallScanner.strings[41] + file.absolutePath)
      return descriptorValue
    }
    return null
  }

  /**
   * The flag picks which descriptor file and log label are used; a missing file yields an empty
   * string.
   */
  private fun readDescriptor(directory: File, isFrontend: Boolean = true): String {
    return if (isFrontend) {
      this.readEncoded(
        directory,
        InstallScanner.strings[21],
        InstallScanner.strings[46]
      ) ?: ""
    } else {
      this.readEncoded(
        directory,
        InstallScanner.strings[37],
        InstallScanner.strings[43]
      ) ?: ""
    }
  }

  /**
   * The first option element whose attribute matches and whose value parses as a Long gives the
   * result in epoch milliseconds. Unparseable values are logged and the search continues.
   * Otherwise a marker file's modification time in recentDir is used, then the candidate's own
   * time if it is a regular file, else null.
   */
  private fun timestampOf(
    recentDir: File,
    options: NodeList?,
    candidate: File
  ): Instant? {
    if (options != null) {
      val total = options.length
      var i = 0
      while (true) {
        val node: Node? = options.item(i)
        if (node is Element && node.getAttribute(InstallScanner.strings[53]) == InstallScanner.strings[8]) {
          val rawTimestamp: String = node.getAttribute(InstallScanner.strings[5])
          val ts: Long? = rawTimestamp.toLongOrNull()
          if (ts != null) return Instant.ofEpochMilli(ts)
          W9.i.d(InstallScanner.strings[50] + node.getAttribute(InstallScanner.strings[24]))
        }
        // The index runs up to total inclusive; DOM item returns null past the end, and that node
        // fails the Element check.
        if (i == total) break
        i++
      }
    }

    val timestamp: File = FileUtils.resolveFile(recentDir, InstallScanner.strings[11])
    return if (timestamp.exists()) {
      Instant.ofEpochMilli(timestamp.lastModified())
    } else {
      if (candidate.isFile) Instant.ofEpochMilli(candidate.lastModified()) else null
    }
  }

  /**
   * Returns an empty list when the document cannot be parsed. The dir prefix is prepended to every
   * key before path substitution and normalization.
   */
  fun scan(product: ProductInfo, data: File, dir: String = ""): List<Project> {
    val document = this.parseDocument(data) ?: return emptyList()

    // Key of the type String and value of the type NodeList?
    val keysFromTypes = mutableMapOf<String, NodeList?>()

    val options = document.getElementsByTagName(InstallScanner.strings[0])
    collect@ for (i in 0..options.length) {
      val optNode = options.item(i)

      if (optNode !is Element) continue

      val optionName = optNode.getAttribute(InstallScanner.strings[42])
      // For this option, each project element's key attribute is mapped to a nested node list that
      // timestampOf later searches for a stored time; a repeated key overwrites the earlier list.
      if (optionName == InstallScanner.strings[54]) {
        val typeOptions = optNode.getElementsByTagName(InstallScanner.strings[18])
        collectRecentTypes@ for (j in 0..typeOptions.length) {
          val optTypeOpt = typeOptions.item(j)
          if (optTypeOpt !is Element) continue@collectRecentTypes

          val projects = optTypeOpt.getElementsByTagName(InstallScanner.strings[55])
          collectProjects@ for (k in 0..projects.length) {
            val optProj = projects.item(k)
            if (optProj !is Element) continue@collectProjects

            val optOptMap =
              (optProj.getElementsByTagName(InstallScanner.strings[24]).item(0) as Element)
            val optMap =
              (optOptMap.getElementsByTagName(InstallScanner.strings[52]).item(0) as Element)
            keysFromTypes[optProj.getAttribute(InstallScanner.strings[23])] =
              optMap.getElementsByTagName(InstallScanner.strings[20])
          }
        }
      }

      if (optionName == InstallScanner.strings[2]) {
        try {
          val optRecentProject =
            (optNode.getElementsByTagName(InstallScanner.strings[34]).item(0) as Element).childNodes
          collectOldProjects@ for (k in
            0..optRecentProject.length) {
            val optProj = optRecentProject.item(k)
            if (optProj !is Element) continue@collectOldProjects

            // putIfAbsent keeps any node list already collected for the same key; keys that only
            // appear here get null, so their timestamp comes from files alone.
            keysFromTypes.putIfAbsent(optProj.getAttribute(InstallScanner.strings[24]), null)
          }
        } catch (error: Throwable) {
          W9.i.b(error)
        }
      }
    }

    val resolved = ArrayList<Project>()
    recentPaths@ for ((key: String, value: NodeList?) in keysFromTypes) {
      try {
        // Two placeholders are replaced: one by the home directory and one by the grandparent of
        // the data file's folder.
        val candidateValue: String = (dir + key).replace(
          InstallScanner.strings[27],
          ToolboxPaths.homeDir.absolutePath
        )
          .replace(
            InstallScanner.strings[6],
            data.parentFile.parentFile.absolutePath
          )
        val directory = File(candidateValue)
        if (!directory.exists()) continue@recentPaths

        val normalized: String = FileUtils.normalizeRelativePath(dir + key)
        val canonical: String = directory.canonicalPath
        // For a file entry the configuration is looked up beside it, in its parent directory.
        val recentDir: File = if (directory.isDirectory) directory else directory.parentFile
        val localConfig = FileUtils.resolveFile(
          recentDir, InstallScanner.strings[31]
        )
        // A non-empty directory without its local configuration folder is logged and skipped;
        // plain files and empty directories pass this check.
        val isMissingConfig = !directory.isFile && !localConfig.exists() &&
          FileUtils.isNonEmptyDirectory(directory)
        if (isMissingConfig) {
          W9.i.b(
            key + InstallScanner.strings[4]
              + canonical + ' ' + localConfig.absolutePath
          )
          continue@recentPaths
        }

        val timestamp = this.timestampOf(localConfig, value, directory)
        if (timestamp == null) {
          W9.i.b(InstallScanner.strings[9] + key)
          continue@recentPaths
        }

        val fullNameFile: File = FileUtils.resolveFile(
          localConfig, InstallScanner.strings[45]
        )
        // Without a name file the display name falls back to the entry's name, e.g. a file
        // "demo.txt" becomes "demo" while a directory keeps its full name.
        val fullName = if (fullNameFile.exists()) {
          fullNameFile.readText().trim()
        } else {
          if (directory.isDirectory) {
            directory.name
          } else {
            directory.nameWithoutExtension
          }
        }

        val frontend: String = readDescriptor(localConfig)
        val backend: String = readDescriptor(localConfig, false)
        resolved.add(
          Project(
            fullName,
            canonical,
            normalized,
            timestamp,
            frontend,
            backend
          )
        )
      } catch (error: Throwable) {
        // Any failure on one entry is logged with dir and key, and scanning goes on with the next
        // entry.
        W9.i.c(error, InstallScanner.strings[29] + dir + ' ' + key)
      }
    }

    // A result of zero or one project is returned only when the product is enabled; two or more
    // are returned regardless.
    return if (resolved.size <= 1) {
      return if (product.isEnabled) resolved else emptyList()
    } else {
      resolved
    }
  }

  companion object {
    // Obfuscated string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeTable()

    /**
     * Both blobs fill one 56-slot table; the second call starts writing at the index returned by
     * the first.
     */
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(56)
      var count = 0
      count = decodeBlob("", 6, 20, table, count)
      decodeBlob("", 14, 77, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Every entry after the first is preceded by a character holding its length
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Returns the next free table index so a following call can continue filling the same table.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[count++] = decodeEntry(key, prepare(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return count
        // The length prefix is read as the character's numeric code, and pos then moves past it to
        // the entry's first character.
        length = blob[pos].toInt()
        pos++
      }
    }

    /**
     * Entries shorter than two characters get their first character XORed with an extra constant
     * before the common decoding step.
     */
    private fun prepare(entry: String): CharArray {
      val chars = entry.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x38).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by position modulo 7, e.g. position 8
     * gives 8 % 7 = 1 and mask 91. Interning lets equal decoded strings share one instance.
     */
    private fun decodeEntry(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 87
          1 -> 91
          2 -> 38
          3 -> 58
          4 -> 35
          5 -> 100
          else -> 56
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
