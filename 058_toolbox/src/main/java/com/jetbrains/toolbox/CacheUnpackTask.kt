/*
 * Moves the installer's cache directory into a child directory of the source file, then completes
 * the install. unpackToCache first compares the cache size with the space on the target and stops
 * with a reported error when it will not fit. A missing cache only creates the target, while an
 * existing one is moved. Only the success paths reach the finishing sequence.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class CacheUnpackTask(private val installer: CacheInstaller, private val sourceFile: File, private val stateManager: StateManager, private val versionManager: VersionManager) : () -> Unit {
  override fun invoke() {
    this.unpackToCache()
  }

  fun unpackToCache() {
    val cacheDir = CacheInstaller.getCacheDir(this.installer)
    val targetDir = resolveChild(this.sourceFile, strings[4])
    val usableSpace = targetDir.getUsableSpace()
    // Use the free space when no usable space is reported.
    val availableSpace = if (usableSpace > 0L) usableSpace else targetDir.getFreeSpace()
    // When neither usable nor free space is positive, the size check is skipped and the move goes
    // ahead.
    if (availableSpace > 0L) {
      val requiredSpace = directorySize(cacheDir)
      if (requiredSpace > availableSpace) {
        // The message joins the required and available sizes, both formatted, and the return
        // happens before the target is created or moved into.
        CacheInstaller.reportError(this.installer, this.stateManager, strings[0] + formatSize(requiredSpace) + strings[5] + formatSize(availableSpace))
        return
      }
    }

    if (!cacheDir.exists()) {
      W7.i.b(strings[3])
      targetDir.mkdirs()
    } else {
      try {
        CacheInstaller.moveDir(this.installer, cacheDir, targetDir)
      } catch (error: Throwable) {
        // A failed move is reported with the error message, or with a fixed table string when it
        // has none, and the finishing steps are skipped.
        CacheInstaller.reportError(this.installer, this.stateManager, strings[2] + (error.message ?: strings[1]))
        return
      }
    }

    // Finishing runs in this order: finishInstall on the source file, a version refresh, firing
    // the current status, then a posted notice.
    CacheInstaller.finishInstall(this.installer, this.sourceFile)
    this.versionManager.refresh()
    fire(this.stateManager.getStatus())
    CacheInstaller.getNotifier(this.installer).post(strings[6])
  }

  private companion object {
    // Obfuscated string table, decoded when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    val strings: Array<String> = arrayOfNulls<String>(7).also { table ->
      val next = unpack("", 50, 60, table, 0)
      // The second packed text fills slots from where the first stopped, so both share one
      // seven-slot table.
      unpack("", 12, 21, table, next)
    } as Array<String>

    // Decodes the length-prefixed chunks of the packed text into the table, starting at the given slot.
    fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var slot = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        table[slot++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
          return slot
        }
        chunkLength = packed[offset].code
      }
    }

    fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
      }
      return chars
    }

    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 114
          1 -> 68
          2 -> 106
          3 -> 110
          4 -> 44
          5 -> 84
          else -> 50
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
