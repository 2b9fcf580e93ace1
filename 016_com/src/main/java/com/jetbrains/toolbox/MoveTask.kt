/*
 * Moves the staged contents of an install directory under a chosen target directory, then records
 * the new location and notifies dependents. It first checks free space and, on a shortfall or a
 * failed move, reports through InstallDirectory with the listener and stops. If nothing was staged
 * it creates an empty destination instead. Only after that does it set the install dir, call
 * onComplete.refresh, publish the settings store and list keys from the settings.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8
import java.io.File

private class MoveTask(
  private val installDirectory: InstallDirectory,
  private val targetDir: File,
  private val listener: AppContext,
  private val onComplete: Installer
) : () -> Unit {
  override fun invoke() {
    copyToCache()
  }

  fun copyToCache() {
    val sourceRoot = InstallDirectory.stagingDirOf(installDirectory)
    val destinationRoot = FileUtils.resolveChild(targetDir, f[2])
    // usableSpace is used when positive, otherwise freeSpace; if both are 0 the size check below
    // is skipped entirely rather than treated as a full disk.
    val targetSpace = destinationRoot.usableSpace.takeIf { it > 0 } ?: destinationRoot.freeSpace
    if (targetSpace > 0) {
      val required = FileUtils.getDirectorySize(sourceRoot)
      // Example: 3 GB staged against 2 GB available fails here, both sizes are formatted into the
      // message, and nothing is moved.
      if (required > targetSpace) {
        InstallDirectory.handleFailureOf(installDirectory, listener,
          "${f[3]}${FileUtils.formatSize(required)}${f[0]}${FileUtils.formatSize(targetSpace)}")
        return
      }
    }
    if (!sourceRoot.exists()) {
      W8.i.b(f[1])
      // With nothing staged the destination is created empty and the switch to targetDir still
      // goes ahead.
      destinationRoot.mkdirs()
    } else {
      try {
        InstallDirectory.moveDirectoryOf(installDirectory, sourceRoot, destinationRoot)
      } catch (e: Throwable) {
        InstallDirectory.handleFailureOf(installDirectory, listener,
          "${f[5]}${e.message ?: f[6]}")
        return
      }
    }
    // These steps run only after the space check and the move or mkdirs succeed; the new directory
    // is recorded before refresh and publish run.
    InstallDirectory.setInstallDir(installDirectory, targetDir)
    onComplete.refresh()
    DirUtils.publishUnit(listener.settingsStore)
    InstallDirectory.getSettings(installDirectory)
      .listKeys(f[4])
  }

  companion object {
    private val f: Array<String> = ArrayList<String>(7).also {
      decodeSegments(it, "", 12, 75)
      decodeSegments(it, "", 40, 82)
    }.toTypedArray()

    // Splits the blob into segments (each one after the first is preceded by a char holding its length) and decodes them
    private fun decodeSegments(out: MutableList<String>, blob: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        out.add(decodeString(key, toXorChars(blob.substring(index, index + length))))
        index += length
        if (index >= blob.length) return
        length = blob[index].code
      }
    }

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val c = cs[index]
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 123
        1 -> 115
        2 -> 112
        3 -> 119
        4 -> 109
        5 -> 49
        else -> 110
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 110).toChar()
      }
      return cs
    }
  }
}
