package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class SynchronizedFileStore(
  private val environment: UpdateContext,
  private val pathResolver: LabelResolver,
  private val policy: ProjectConflictChecker,
) : ResponseWriter() {

  private var lock = ReentrantLock()


  /**
   * Returns the handler's display name.
   */
  override val name: String
    get() = strings[14]


  /**
   * Writes the launch script when the item is first installed.
   * Delegates to [writeConfig].
   *
   * @param item The item being installed.
   */
  override fun onInstall(item: Checks) {
    writeConfig(item)
  }

  /**
   * Writes the launch script for an upgraded item.
   * Identical to [onInstall]: delegates to [writeConfig].
   *
   * @param current The item being upgraded.
   * @param target The item describing the new version.
   */
  override fun onUpgrade(current: Checks, target: Checks) {
    writeConfig(current)
  }

  /**
   * No repair action is needed.
   *
   * @param item The item to repair.
   */
  override fun onRepair(item: Checks) {
  }

  /**
   * Removes the launch script of the uninstalled item.
   *
   * @param item The item being uninstalled.
   */
  override fun onUninstall(item: Checks) {
    removeStaleFile(item)
  }

  /**
   * Rewrites the launch script after an update.
   *
   * @param item The item that was updated.
   */
  override fun onUpdate(item: Checks) {
    writeConfig(item)
  }

  /**
   * Removes the previously written script, then writes the item's launch script
   * and records its path in the item's state file.
   */
  fun writeConfig(item: Checks) {
    lock.lock()

    try {
      if (item.metadata.launcher == null) {
        ErrorReporter.fail(strings[1])
      }

      readPendingContent(item)
      val current = resolveTargetPath(item)
      val pipe = fileFor(item)
      val write = try {
        LaunchCommandBuilder.buildLaunchCommand(item)
      } catch (e: Throwable) {
        W7.i.d(e, strings[2])
        return
      }

      if (current == null) {
        W7.i.a("${strings[19]}")
        return
      }

      if (policy.hasNameConflict(item)) {
        W7.i.b("${strings[7]}${item.describe()}${strings[12]}")
      }

      pipe.parentFile.mkdirs()
      pipe.writeText(current)
      val secondMonitor = File(current)
      secondMonitor.parentFile.mkdirs()
      secondMonitor.writeText(write, Charsets.instance.charset)

      if (!Charsets.instance.isWindows) {
        secondMonitor.setReadable(true, false)
        secondMonitor.setWritable(true, true)
        secondMonitor.setExecutable(true, false)
      }

      W7.i.a("${strings[16]}${secondMonitor}")
    } finally {
      lock.unlock()
    }
  }

  /**
   * Removes the previously written script and deletes the current target script
   * if it differs from the previous one.
   */
  fun removeStaleFile(item: Checks) {
    lock.lock()

    try {
      if (item.metadata.launcher == null) {
        return
      }

      val previous = readPendingContent(item)
      val current = resolveTargetPath(item)

      if (current != null && previous != current) {
        File(current).delete()
        W7.i.a("${strings[3]}${current}")
      }
    } finally {
      lock.unlock()
    }
  }

  /**
   * Resolves the target launch script path from the base directory and the resolved label.
   * Returns null if the base directory or the label is unavailable,
   * or if the label is not a valid file name.
   *
   * @param product the item to resolve the path for
   * @return the full target path, or null if resolution fails
   */
  private fun resolveTargetPath(product: Checks): String? {
    val environment = environment.getUserName()

    if (environment == null) {
      W7.i.a("${strings[9]}")
      return null
    } else {
      val receiver = pathResolver.resolveLabel(product)

      if (receiver == null) {
        W7.i.a("${strings[17]}${product.describe()}${strings[11]}")
        return null
      } else {
        val value = receiver;

        if (!FileUtils.isValidFileName(value)) {
          W7.i.a("${strings[4]}${value}${strings[0]}")
          return null
        } else {
          return environment + File.separator + value
        }
      }
    }
  }

  /**
   * Reads the previously written script path from the item's state file (if it is
   * small enough), deletes that script and then the state file.
   */
  private fun readPendingContent(item: Checks): String {
    var pending = ""
    val pipe = fileFor(item)

    if (pipe.exists() && pipe.length() < 1024) {
      pending = pipe.readText()
      File(pending).delete()
      W7.i.a("${strings[15]}${pending}")
    }

    pipe.delete()
    return pending
  }

  companion object {
    private val strings: Array<String>

    init {
      // Decodes the string table: length-prefixed entries in two parts, each with its own seed.
      val table = arrayOfNulls<String>(20)
      var count = 0
      var data = ""
      var end = data.length
      var chunk = 14
      var pos = -1
      var seed = 3
      var lastPart = false
      while (true) {
        pos++
        table[count++] = decode(seed, prepare(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < end) {
          chunk = data[pos].code
          continue
        }
        if (lastPart) break
        data = ""
        end = data.length
        chunk = 4
        pos = -1
        seed = 45
        lastPart = true
      }
      strings = table as Array<String>
    }

    /** Returns the state file that records the path of the item's last written script. */
    fun fileFor(item: Checks): File = File(AppPaths.instance.configDir, item.describe())

    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 10
          1 -> 31
          2 -> 95
          3 -> 32
          4 -> 44
          5 -> 14
          else -> 97
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

}
