/*
 * Routes incoming links. The text is parsed as a URI, and a link is dropped with a log line when
 * its scheme does not equal a fixed table entry. For one host, local actions chosen by path run
 * before the link goes to uriDispatcher. These actions are: handing the link to actionHandler, a
 * background synchronize on settings, and putting callbackRegistry into one of two states with log
 * output. The dbg flag, read at entry, decides whether a handled link still reaches the
 * dispatcher.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.Za.ZVk

class ProtocolUriHandler(private val uriDispatcher: UpdateManager,
                         private val actionHandler: UrlHandler,
                         private val callbackRegistry: SettingsStore2,
                         private val settings: LicenseSyncManager,
                         private val notifier: ToolboxLogger) {

  companion object {
    // string table, decoded once when the class is loaded
    private val STRINGS: Array<String>

    init {
      val table = arrayOfNulls<String>(22)
      var index = 0
      var encoded = ""
      var length = "".length
      var chunk = '\u0015'.toInt()
      var pos = -1
      var key = 28
      var secondPart = false
      while (true) {
        pos++
        table[index++] = decode(key, unmask(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = encoded[pos].toInt()
          continue
        }
        if (secondPart) break
        encoded = ""
        length = "".length
        chunk = '\u0002'.toInt()
        pos = -1
        key = 8
        secondPart = true
      }
      STRINGS = table as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x26).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 35; 1 -> 64; 2 -> 73; 3 -> 114; 4 -> 119; 5 -> 122; else -> 38
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun handleUri(uri: String) {
    // when set, a handled link returns instead of falling through to the dispatcher
    val dbg = InstalledTool.DEBUG
    val prefix = STRINGS[4]
    // A malformed link is not ignored: the parse failure goes to fatalError together with its
    // message and cause.
    val parsed = try {
      URI(uri)
    } catch(t: Throwable) {
      fatalError("$prefix${STRINGS[20]}${t.message}", t)
    }
    val scheme = parsed.scheme
    // Any other scheme, including a null one, is logged and ends handling here.
    if (scheme != STRINGS[12]) return ZVk.Zd.Zd("${STRINGS[17]}$scheme")

    if (parsed.host == STRINGS[8]) {
      // These path checks are separate ifs, not else branches. With dbg false, one link can
      // trigger several actions and still reach the dispatcher.
      if (parsed.path == STRINGS[7]) {
        actionHandler.handleUriLink(uri)
        if (dbg) return
      }
      if (parsed.path.contains(STRINGS[5])) {
        // Logging and synchronize are handed to BackgroundExecutor.launch instead of running
        // inline in handleUri.
        BackgroundExecutor.launch {
          notifier.logDebug(uri)
          settings.synchronize()
        }
        if (dbg) return
      }
      if (parsed.path.contains(STRINGS[21])) {
        // Exact matches sit inside the contains test. A path that only contains the fragment but
        // matches neither case leaves the state unchanged.
        if (parsed.path == STRINGS[15]) {
          callbackRegistry.updateState(EnableLambda.instance)
          ZVk.Zd.Zd(STRINGS[0])
          notifier.logDebug(STRINGS[19])
          if (dbg) return
        }
        if (parsed.path == STRINGS[18]) {
          callbackRegistry.updateState(FlagDisabler.instance)
          ZVk.Zd.Zd(STRINGS[16])
          notifier.logDebug(STRINGS[11])
        }
      }
      // With dbg set, every link for this host returns here, even one that matched no action, so
      // none of them reach the dispatcher.
      if (dbg) return
    }
    uriDispatcher.dispatch(uri)
  }
}
