/*
 * Installs an artifact from a local file path into the item store entry for the AppItem held in a
 * shared reference. Success is logged; any failure is logged and also shown to the user. The class
 * is a no-argument function, so it can be passed wherever a callback is expected, and invoke just
 * calls uploadFile. Its message fragments come from a string table that the companion object fills
 * once, when the class is loaded.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

internal class ArtifactUploader(
  private val manager: UpdateManager,
  private val holder: Ref.ObjectRef<*>,
  private val filePath: String
) : () -> Unit {
  fun uploadFile() {
    // The holder's element is read and cast when the upload runs, not at construction, so whatever
    // the reference holds at that moment is used. A failed cast or getEntry failure throws outside
    // the try.
    val store = manager.itemStore.getEntry(holder.element as AppItem)
    try {
      store.installFromPath(filePath)
      W7.i.b("${strings[1]}$filePath")
    } catch (throwable: Throwable) {
      W7.i.c("${strings[0]}$filePath${strings[3]}${throwable.message}")
      manager.notifier.showMessage(
        "${strings[2]}${(holder.element as AppItem).source.state}${strings[4]}${throwable.message}"
      )
    }
  }

  companion object {
    private val strings: Array<String>

    // Decodes the encrypted string table, stored in two parts with different keys
    init {
      val result = Array(5) { "" }
      var i = 0
      var string = ""
      var length = string.length
      var j = 29
      var k = -1
      // Each segment's length is the character just before it, starting from the initial j. When
      // the first part runs out, the second part is read from index 0 with its own starting length
      // and key.
      outer@ while (true) {
        var key = 108
        k++
        var chunk = string.substring(k, k + j)
        var l = -1
        while (true) {
          val s = { s: String ->
            val c = s.toCharArray().let {
              // A single-character string gets one extra XOR before the per-position pass, which
              // combines the key with a repeating seven-entry pattern.
              if (it.size < 2) {
                it[0] = (it[0].toInt() xor 'p'.toInt()).toChar()
              }
              it
            }

            for (i2 in c.indices) c[i2] = (c[i2].toInt() xor (key xor when(i2 % 7) {
              0 -> 100
              1 -> 117
              2 -> 115
              3 -> 17
              4 -> 62
              5 -> 83
              else -> 112
            })).toChar()

            (String(c) as java.lang.String).intern()
          }(chunk)

          if (l == 0) {
            result[i++] = s
            k += j
            if (k < length) j = string[k].toInt()
            else break@outer
          } else {
            result[i++] = s
            k += j
            if (k < length) {
              j = string[k].toInt()
              continue@outer
            } else {
              string = ""
              length = string.length
              j = 8
              k = -1
            }
          }

          key = 85
          k++
          chunk = string.substring(k, k + j)
          l = 0
        }
      }

      strings = result
    }
  }

  override fun invoke() {
    uploadFile()
  }
}
