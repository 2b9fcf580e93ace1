/*
 * Resolves one locally known item when a change event arrives. It finds the entry for the request,
 * asks that entry for its best version with the true flag, attaches the controller to the entry in
 * the task registry, and passes entry, version and attached task to performInstall with false. A
 * missing entry, a missing version or a failed attach each end the call after showing a decoded
 * message. Unlike InstallItemAction, this method releases neither toolboxState nor the attached
 * task itself.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W9

internal class ResolveItemAction(
    private val manager: ToolboxManager,
    private val request: fR
) : Lambda<Unit>(2), Function2<ChangeEvent, DownloadController, Unit> {
  override fun invoke(
      event: ChangeEvent,
      controller: DownloadController
  ) {
    val local = manager.appsState.entries.findLocalEntry(request)
    if (local == null) {
      manager.errorReporter.showError(strings[3])
      return
    }
    W9.i.b(strings[1] + local.current.describe())
    val version = local.findBest(true, manager.toolboxState)
    if (version == null) {
      manager.errorReporter.showError(strings[4])
      return
    }
    val current = local.current
    val bound = manager.taskRegistry.attach(current, controller)
    // A null from attach stops the call before performInstall runs. The message joins the version
    // title with build info and goes to both W9.i.d and the error reporter.
    if (bound == null) {
      val versionName = version.version.title
      val message = strings[5] + versionName + strings[6] + BuildInfo.getInfo()
      W9.i.d(message)
      manager.errorReporter.showError(message)
      return
    }
    manager.performInstall(local, version, bound, false)
  }

  private companion object {
    // Messages are kept encrypted and decoded when the class is loaded.
    val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(7)
      // The first segment uses key 90 and the second uses key 16. The count returned by the first
      // call is the slot where the second call starts writing.
      val count = decodeSegment("", 5, 90, result, 0)
      decodeSegment("", 17, 16, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Each chunk is preceded by a char holding its length; the first length is given.
    private fun decodeSegment(
        source: String,
        firstLength: Int,
        key: Int,
        target: Array<String?>,
        start: Int
    ): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        target[count++] = decrypt(key, toChars(source.substring(index, index + length)))
        index += length
        if (index >= source.length) return count
        length = source[index].code
        index++
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 65
          1 -> 126
          2 -> 17
          3 -> 21
          4 -> 105
          5 -> 26
          else -> 43
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
