/*
 * Handles one install request URL. It checks the module's back-off, parses the URL and its query,
 * resolves the package, and then queues an ApplyInstallTask on TaskQueue. Every early exit returns
 * before anything is queued. A parse or resolve failure shows an error through errorReporter, and
 * a resolve failure also logs a failure event. The query key yields the scheme and drives the
 * existing-entry lookup, and the option parameter picks the two labels used in event logging.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.a.W8

class UriInstallTask(val module: ClientModule, val url: String) : () -> Unit {
  override fun invoke() {
    // Checked first, so nothing is parsed, resolved or reported while back-off holds.
    if (module.shouldBackOff()) {
      W8.i.c(strings[17] + url)
      return
    }

    W8.i.b(strings[15] + url)
    val uri = try {
      URI(url.trim())
    }
    catch (e: Throwable) {
      W8.i.b(e, strings[11] + url + strings[12])
      module.errorReporter().showError(strings[3] + url)
      return
    }

    val metadataArgs = uri.parseQuery()

    val key = metadataArgs[strings[10]]
    val scheme = (key ?: "").getSchemeOf()

    // The lookup runs only when the query has the key parameter; otherwise null is passed on as
    // the item.
    val existingEntry = (if (key !== null) module.environment().findEntry(RepositoryRef(key)) else null)

    val option = metadataArgs[strings[16]]
    // With the option parameter present, the second label is null. Without it, the label depends
    // on whether an entry already exists.
    val (app, catching) = if (null != option) {
      strings[14] to null
    }
    else {
      strings[8] to if (existingEntry !== null) strings[7] else strings[2]
    }

    val (manifest, resolveCatching) = try {
      val checked = ClientModule.check(url)
      val catching = module.resolvePackage(url, checked, option)
      (catching.manifest.id to catching)
    }
    catch (e: Throwable) {
      W8.i.c(e, strings[9] + url + ' ' + e.message)
      module.eventLogger().logEvent(strings[0], app, scheme, catching, false)
      module.errorReporter().showError(strings[4] + url + strings[6] + e.message)
      return
    }

    val packageVersion = ClientModule.checksum(url)
    if (packageVersion == strings[13]) {
      W8.i.b(strings[1])
      return
    }

    // Arguments follow ApplyInstallTask's order. The resolve result becomes its app, the entry
    // becomes its item, the manifest id becomes its key, and the query key becomes its source.
    TaskQueue.launch(ApplyInstallTask(this, resolveCatching, existingEntry, manifest, app, scheme, catching, key))
  }

  companion object {
    private val strings: Array<String>

    init {
      val result = Array(18) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 7
      var pos = -1
      var key = 104
      var secondPass = false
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
        chunk = 7
        pos = -1
        key = 41
      }
      strings = result
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x27).toChar()
      }
      return chars
    }

    // Decodes one entry of the string table
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 97
          1 -> 123
          2 -> 79
          3 -> 60
          4 -> 36
          5 -> 65
          else -> 39
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
