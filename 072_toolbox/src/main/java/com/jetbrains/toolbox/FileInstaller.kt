package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W9

/**
 * Creates launcher scripts for installed artifacts and keeps them in sync with item lifecycle.
 *
 * @property pathProvider provides the folder the scripts are written to
 * @property locator       resolves the script file name for items
 * @property policy        decides whether a debug note is logged before a script is written
 */
class FileInstaller(
  private val pathProvider: SettingsManager,
  private val locator: PathResolver2,
  private val policy: DuplicatePathGrouper
) : AbstractItemHandler() {

  companion object {
    private val g: Array<String> = buildStringTable()
    private val fileResolver: ItemDirectoryLocator = ItemDirectoryLocator()

    /**
     * Builds the string table from its encoded form.
     */
    @Suppress("UNCHECKED_CAST")
    private fun buildStringTable(): Array<String> {
      val table = arrayOfNulls<String>(20)
      var index = 0
      var encoded = ""
      var length = encoded.length
      var chunk = '\u0005'.code
      var pos = -1
      outer@ while (true) {
        var key = 27
        pos++
        var piece = encoded.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decodeChars(key, prepareChars(piece))
          if (stage == 0) {
            table[index++] = decoded
            pos += chunk
            if (pos >= length) {
              break@outer
            }
            chunk = encoded[pos].code
          } else {
            table[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = encoded[pos].code
              continue@outer
            }
            encoded = ""
            length = encoded.length
            chunk = '\u000e'.code
            pos = -1
          }
          key = 114
          pos++
          piece = encoded.substring(pos, pos + chunk)
          stage = 0
        }
      }
      return table as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 15
          1 -> 66
          2 -> 57
          3 -> 36
          4 -> 100
          5 -> 55
          else -> 64
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Reentrant lock preventing concurrent script writes.
   */
  private var lock = ReentrantLock()

  override val name: String
    get() = g[2]

  override fun onPrepare(o: ChannelInfo2) {
    writeArtifacts(o)
  }

  override fun onTransfer(o: ChannelInfo2, other: ChannelInfo2) {
    writeArtifacts(o)
  }

  override fun onRemove(o: ChannelInfo2) {
  }

  override fun onUpdate(o: ChannelInfo2) {
    removeStaleFile(o)
  }

  override fun onFinish(o: ChannelInfo2) {
    writeArtifacts(o)
  }

  /**
   * Writes or overwrites the platform script that launches the newly installed artifact.
   */
  fun writeArtifacts(item: ChannelInfo2) {
    lock.withLock {
      if (item.data.downloadInfo == null) {
        ErrorReporter.throwWrapped(g[13])
      }
      readPendingData(item)
      val binDir = resolveTargetPath(item)
      val path = fileResolver.resolveMetaFile(item)
      val content = try {
        ScriptBuilder.buildScript(item)
      } catch (e: Throwable) {
        W9.i.d(e, g[5])
        return
      }
      if (binDir == null) {
        W9.i.a(g[17])
        return
      }
      if (policy.isEnabled(item)) {
        W9.i.b(g[0] + item.describe() + g[14])
      }
      path.parentFile.mkdirs()
      path.writeText(binDir)
      val executable = File(binDir)
      executable.parentFile.mkdirs()
      executable.writeText(content, AppState.CurrentPlatform.charset)
      if (!AppState.CurrentPlatform.isWindows()) {
        executable.setReadable(true, false)
        executable.setWritable(true, true)
        executable.setExecutable(true, false)
      }
      W9.i.a(g[7] + executable)
    }
  }

  /**
   * Deletes the currently resolved script when it differs from the recorded one.
   */
  fun removeStaleFile(item: ChannelInfo2) {
    lock.withLock {
      if (item.data.downloadInfo == null) {
        return
      }
      val oldFile = readPendingData(item)
      val newFile = resolveTargetPath(item)
      if (newFile == null || oldFile == newFile) {
        return
      }
      File(newFile).delete()
      W9.i.a(g[8] + newFile)
    }
  }

  /**
   * Builds the full path of the script file, or null when it can't be determined.
   */
  private fun resolveTargetPath(item: ChannelInfo2): String? {
    val installPath = pathProvider.userName
    if (installPath == null) {
      W9.i.a(g[19])
      return null
    }
    val fileName = locator.resolveExecutablePath(item)
    if (fileName == null) {
      W9.i.a(g[10] + item.describe() + g[16])
      return null
    }
    if (!FileUtils.isValidName(fileName)) {
      W9.i.a(g[6] + fileName + g[4])
      return null
    }
    return "$installPath${File.separator}$fileName"
  }

  /**
   * Reads the pointer file naming the last written script, deletes both and returns that name.
   */
  private fun readPendingData(item: ChannelInfo2): String {
    var pendingFileName = ""
    val file = fileResolver.resolveMetaFile(item)
    if (file.exists() && file.length() < 1024) {
      pendingFileName = file.readText()
      File(pendingFileName).delete()
      W9.i.a(g[12] + pendingFileName)
    }
    file.delete()
    return pendingFileName
  }

}
