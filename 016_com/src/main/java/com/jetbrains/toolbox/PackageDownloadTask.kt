/*
 * Downloads a named package, decodes it and posts its single product descriptor to the store when
 * a plugin accepts it. Progress is tracked by a task created on the outer config, and the finally
 * block disposes of it on every exit path. The download status is checked in order: DownloadDone
 * ends the task quietly, NotModified throws, DownloadError is logged and reported, and any other
 * status is treated as success. A decoding failure, a feed that does not hold exactly one item, or
 * a descriptor that no plugin matches is each reported through the notifier and ends the task.
 */
package com.jetbrains.toolbox

import kotlin.b.sU
import org.tinylog.a.W8

internal class PackageDownloadTask(private val `$outer`: LinkHandler, private val name: String) : () -> Unit {
  override fun invoke() {
    val downloader = HttpDownloader(`$outer`.getPlatform())
    val st = InstalledApp.getStrings()
    val progress = `$outer`.getConfig().createTask(strings[6], ProgressMode.INFERIOR, true)

    try {
      val (status, bytes) = downloader.download(name, null, 1048576L, progress)
      if (status is DownloadDone) {
        return
      }

      if (status is NotModified) {
        // NotModified raises an IllegalStateException, which still passes through finally, so the
        // progress task is disposed.
        throw IllegalStateException(strings[3] + status)
      }

      if (status is DownloadError) {
        W8.i.c(strings[7] + name + status.getMessage())
        `$outer`.getNotifier().notifyError(strings[4] + status.getMessage())
        return
      }

      if (status !is DownloadSuccess) {
      }

      // This cast throws ClassCastException for any status type other than the ones already
      // handled above.
      W8.i.a(strings[11] + name + strings[0] + (status as DownloadSuccess).getMessage())

      val decoded = try {
        // Decoding uses the outer paths. Any throwable is caught, logged with the package name and
        // reported to the user, which ends the task.
        PayloadDecoder(`$outer`.getPaths()).parse(name, bytes)
      } catch (th: Throwable) {
        W8.i.c(strings[8] + name + ' ' + th.message)
        `$outer`.getNotifier().notifyError(strings[9] + th.message)
        return
      }

      val s1 = decoded.getFeedItems().size
      W8.i.b(strings[13] + s1 + strings[5] + name)
      // When st is non-null, only the first item is described.
      for (item: ProductDescriptor in decoded.getFeedItems()) {
        W8.i.a(item.describe())
        if (st != null) {
          break
        }
      }

      W8.i.a(strings[12] + name)
      // Exactly one item is required: a feed with 0 or 2 items is reported as an error and nothing
      // is posted.
      if (s1 != 1) {
        W8.i.c(strings[14])
        `$outer`.getNotifier().notifyError(strings[10])
        return
      }

      val descriptor: ProductDescriptor = sU.d(decoded.getFeedItems())
      // A matching plugin does not handle the descriptor itself. Instead the first match causes a
      // single post of the descriptor to the store.
      for (plugin: Plugin in `$outer`.getPlugins()) {
        if (plugin.matches(descriptor)) {
          W8.i.b(strings[2] + descriptor.describe())
          `$outer`.getStore().post(descriptor)
          return
        }
        if (st != null) {
          break
        }
      }

      // This point is reached only when no checked plugin matched.
      W8.i.c(strings[1] + descriptor.toEncodedJson())
      `$outer`.getNotifier().notifyError(strings[15])
    } finally {
      progress.dispose()
    }
  }

  companion object {
    private val strings: Array<String> = init()

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      return if (chars.size < 2) {
        val first = 0
        chars[first] = (chars[first].toInt() xor 78).toChar()
        chars
      } else {
        chars
      }
    }

    private fun decodeString(i: Int, cs: CharArray): String {
      val size = cs.size
      var index = 0
      while (index < size) {
        val ch = cs[index]
        val slot = index % 7
        val mask = when (slot) {
          0 -> 106
          1 -> 62
          2 -> 28
          3 -> 122
          4 -> 44
          5 -> 30
          else -> 78
        }
        cs[index] = (ch.toInt() xor i xor mask).toChar()
        index++
      }

      return String(cs).intern()
    }

    // Builds the string table from its encoded form, in two encoded blocks.
    @Suppress("UNCHECKED_CAST")
    private fun init(): Array<String> {
      val table = arrayOfNulls<String>(16)
      var index = 0
      var data = ""
      var length = "".length
      var chunk = '\r'.toInt()
      var pos = -1
      // The table is filled from two packed blocks. Chunks from the first block are decoded with
      // key 68. Once that block is used up, data is reset to the second block, whose chunks are
      // decoded with key 97.
      outer@ while (true) {
        var key = 68
        pos++
        var part = data.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decodeString(key, xorChars(part))
          // stage is 0 while the second block is being read, and reaching the end of that block
          // returns the table.
          if (stage == 0) {
            table[index++] = decoded
            pos += chunk
            if (pos >= length) {
              return table as Array<String>
            }
            chunk = data[pos].toInt()
          } else {
            table[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = data[pos].toInt()
              continue@outer
            }
            data = ""
            length = "".length
            chunk = ')'.toInt()
            pos = -1
          }
          key = 97
          pos++
          part = data.substring(pos, pos + chunk)
          stage = 0
        }
      }
    }
  }
}
