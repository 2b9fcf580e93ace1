/*
 * Handles a URL passed to the application. Unless an update is due, it parses the URL and reads
 * its query parameters. It then resolves the target item and opens it, either through the project
 * already registered for the query's remote URL or through the URL itself. Success or failure is
 * recorded as an event, and errors are shown to the user. Log and message texts come from a table
 * that decodeStrings builds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.VcsRoot
import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Opens a URL handed to the application. The item the URL refers to is resolved first. It is then opened
 * either in the project already known for the remote URL of the query, or through the URL itself.
 * The outcome is recorded as an event.
 */
internal suspend fun ItemInstaller2.openUrlSuspend(urlString: String) {

  // When an update is due, the URL is only logged and dropped.
  if (isUpdateDue()) {
    Logger.b(strings[24] + urlString)
    return
  }

  Logger.info(strings[12] + urlString)

  // A malformed URI is logged and reported, and the call ends without recording an event.
  val url = try {
    URI(urlString.trim())
  } catch (t: Throwable) {
    Logger.b(t, strings[2] + urlString + strings[13])
    notifier.showError(i18n.tr(strings[20], urlString))
    return
  }

  val query = FileUtils.parseQueryParams(url)

  val remoteUrl = query[strings[6]]
  val protocol = FileUtils.name(remoteUrl ?: "")
  // Null whenever the query has no remote URL.
  val existingProject = remoteUrl?.let { projectRegistry.findProject(VcsRoot(it)) }

  val project = query[strings[8]]
  // A project parameter selects one event with no action. Otherwise the action depends on whether
  // the remote URL maps to a registered project.
  val eventAndAction: Pair<String, String?> = if (project != null) {
    Pair(strings[16], null)
  } else {
    val action =
      if (existingProject != null) strings[9] else strings[11]
    Pair(strings[23], action)
  }
  val event: String = eventAndAction.first
  val action: String? = eventAndAction.second

  val (host, local) = try {
    val itemType = ItemInstaller2.getItemType(urlString)
    // The explicit project parameter wins over the registered project's name.
    val resolved = resolveItem(urlString, itemType, project ?: existingProject?.projectName)
    resolved.item.host to resolved
  } catch (t: Throwable) {
    Logger.c(t, strings[0] + urlString + ' ' + t.message)
    // No host is known yet, so a fixed table entry is recorded in its place.
    appUpdater.recordEvent(strings[15], event, protocol, action, false)
    notifier.showError(i18n.tr(strings[17], urlString, t.message))
    return
  }

  val command = ItemInstaller2.getCommand(urlString)
  // This command stops after resolution, so nothing is opened and no event is recorded.
  if (command == strings[25]) {
    Logger.info(strings[7])
    return
  }

  try {
    val handler = storage.handlerFor(local)

    if (existingProject != null) {
      handler.openProject(existingProject.path)
      appUpdater.recordEvent(host, event, protocol, action, true)
    } else {
      // a remote URL was given but no protocol could be determined from it
      if (remoteUrl != null && protocol == null) {
        ErrorLog.failWithAll(strings[22])
      }

      handler.openUrl(urlString)
      appUpdater.recordEvent(host, event, protocol, action, true)
    }
    Logger.info(strings[18] + urlString)
  } catch (t: Throwable) {
    // Handler lookup or opening failures are recorded as unsuccessful.
    Logger.b(strings[4] + urlString + strings[5] + t.message)
    notifier.showError(i18n.tr(strings[19], local.item.displayName, t.message))
    appUpdater.recordEvent(host, event, protocol, action, false)
  }

}

// Text table decoded once when this file's class is loaded.
private val strings: Array<String> = decodeStrings()

/**
 * Walks two packed strings in turn, each with its own key. The character after each entry gives
 * the next entry's length, and every cut-out entry passes through prepare, then decode.
 */
private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(27)
  var count = 0
  var data = ""
  var length = data.length
  var chunk = ')'.code
  var pos = -1
  var key = 10
  var secondTable = false
  while (true) {
    pos++
    result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
    pos += chunk
    if (pos < length) {
      chunk = data[pos].code
      continue
    }
    if (secondTable) {
      break
    }
    data = ""
    length = data.length
    chunk = '\u0004'.code
    pos = -1
    key = 122
    secondTable = true
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun prepare(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only single-character entries get this extra XOR.
    chars[0] = (chars[0].code xor 0x43).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The mask repeats every seven characters and is combined with the key per position.
    val mask = when (index % 7) {
      0 -> 86
      1 -> 66
      2 -> 22
      3 -> 122
      4 -> 96
      5 -> 118
      else -> 67
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // Interning lets equal entries share one instance.
  return String(chars).intern()
}
