/*
 * Performs the install for a package that UriInstallTask has already resolved, choosing the
 * install route from what that task passed in. The run block works on the installer that the task
 * module returns for app. Any Throwable lands in the catch, including the one thrown on purpose in
 * the second branch. The catch shows an error naming the app's display name and logs a failure
 * event. The companion builds a six-entry string table once, at class load.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

class ApplyInstallTask(private val task: UriInstallTask, private val app: EnvUtils, private val item: ToolItem?, private val key: String, private val name: String, private val scheme: String?, private val version: String?, private val source: String?) : () -> Unit {
  override fun invoke() {
    try {
      task.module.installerOf().forApp(app).run {
        when {
          // An existing item takes priority, so the install uses its getVersion value instead of
          // the URL.
          item !== null -> {
            installFromPath(item.getVersion())
            task.module.eventLogger().logEvent(key, name, scheme, version, true)
          }
          // UriInstallTask passes the query key as source. This branch fires when a key was given,
          // its scheme is null and no item matched.
          this@ApplyInstallTask.source !== null && scheme === null -> ErrorUtils.throwAllWithMessage(strings[3])
          else -> {
            installSingle(task.url)
            task.module.eventLogger().logEvent(key, name, scheme, version, true)
          }
        }
      }
      W8.i.b(strings[4] + task.url)
    }
    catch (e: Throwable) {
      // Destructuring takes strings[0].
      val (v) = strings
      W8.i.c(v + task.url + strings[1] + e.message)
      task.module.errorReporter().showError(strings[2] + app.getManifest().displayName + strings[5] + e.message)
      task.module.eventLogger().logEvent(key, name, scheme, version, false)
    }
  }

  companion object {
    private val strings: Array<String>

    init {
      val result = Array(6) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 28
      var pos = -1
      var key = 107
      var secondPass = false
      // Entries are length-prefixed. The first is data[0, 28), then data[28].code sets the next
      // length, and pos++ skips that prefix char. A second block with key 93 keeps filling result
      // after the first.
      while (true) {
        pos++
        result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (secondPass) {
          break
        }
        // the second block of encoded text uses its own key
        secondPass = true
        data = ""
        length = data.length
        chunk = 20
        pos = -1
        key = 93
      }
      strings = result
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
      }
      return chars
    }

    // Decodes one entry of the string table
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 9
          1 -> 59
          2 -> 96
          3 -> 42
          4 -> 47
          5 -> 60
          else -> 95
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
