/*
 * Handles one incoming URL request: unless the application manager is active, it parses the URL,
 * reads two query parameters, resolves an optional project descriptor and looks up the matching
 * item. It then opens either the resolved project path or the URL itself through a launcher built
 * from that item. Log texts, alert keys and event names all come from the companion's string
 * table, which decode fills once. A failed parse logs and alerts. A failed lookup or launch also
 * records an event with success false, and a successful open records true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectDescriptor
import java.net.URI
import org.tinylog.kotlin.Logger

class UriOpenAction(private val applicationManager: ApplicationManager, private val url: String) {
  companion object {
    // Encoded string table, decoded once when the class is loaded
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(27)
      var index = 0
      // Each triple holds a blob, an XOR key and the length of its first chunk; all chunks from
      // both blobs fill result in order.
      for ((blob, key, firstLength) in listOf(Triple("", 106, 20), Triple("", 31, 8))) {
        var position = 0
        var length = firstLength
        while (true) {
          result[index++] = decode(key, blob.substring(position, position + length))
          position += length
          if (position >= blob.length) break
          // The char after each chunk is not data: its code is the next chunk's length, so
          // position steps past it.
          length = blob[position].code
          position++
        }
      }
      result as Array<String>
    }

    /**
     * Each char is XORed with key xor a mask picked by position % 7, so position 8 uses the mask
     * for 1, which is 118.
     */
    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A one-char chunk gets an extra XOR with 0x57 before the masked pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
      }
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 92
          1 -> 118
          2 -> 123
          3 -> 20
          4 -> 9
          5 -> 126
          else -> 87
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  suspend fun invokeSuspend() {
    // While the manager is active the request is only logged and dropped.
    if (applicationManager.isActive) {
      Logger.b(strings[26] + url)
      return
    }
    Logger.info(strings[24] + url)
    var uri: URI
    try {
      uri = URI(url.trim())
    } catch (se: Throwable) {
      Logger.b(se, strings[2] + url + strings[21])
      applicationManager.getDownloadManager().showAlert(i18n.tr(strings[17], url))
      return
    }

    val parsedRequest = FileCopier.parseQueryParams(uri)
    val remoteUrl = parsedRequest[strings[5]]
    val bootLoaderVersion = FileCopier.getUrlProtocol(remoteUrl ?: "")
    val destinationProjectDescriptor = remoteUrl?.let {
      applicationManager.getNotificationSource().resolve(ProjectDescriptor(it))
    }
    val project = parsedRequest[strings[4]]
    // The first element depends on whether the project parameter is present; the second is null in
    // that case, otherwise it depends on whether a descriptor was resolved.
    var info = project?.let {
      strings[18] to null
    } ?: run {
      strings[13] to (if (destinationProjectDescriptor != null) strings[6] else strings[25])
    }

    val (descriptorId, descriptor) = try {
      val path = ApplicationManager.buildPathMap(url)
      // An explicit project parameter takes precedence over the resolved descriptor's id.
      val id = project ?: destinationProjectDescriptor?.id
      val descriptor = applicationManager.findItem(url, path, id)
      descriptor.descriptor.id to descriptor
    } catch (t: Throwable) {
      Logger.c(t, "${strings[15]}${url} ${t.message}")
      applicationManager.getEventLogger().logEvent(strings[1], info.first, bootLoaderVersion, info.second, false)
      applicationManager.getDownloadManager().showAlert(i18n.tr(strings[14], url, t.message))
      return
    }

    val adjustedUrl = ApplicationManager.extractCommand(url)
    // This command stops after the lookup: no launcher is created and no event is logged.
    if (adjustedUrl == strings[23]) {
      Logger.info(strings[9])
      return
    }

    try {
      applicationManager.getStateRepository().createLauncher(descriptor).apply {
        if (destinationProjectDescriptor != null) {
          openProject(destinationProjectDescriptor.path)
          applicationManager.getEventLogger().logEvent(
            descriptorId, info.first, bootLoaderVersion, info.second, true
          )
        } else {
          // A remote URL with no derived protocol throws here, so the catch below records a failed
          // event.
          if (remoteUrl != null && bootLoaderVersion == null) {
            throwWrapped(strings[12])
          }
          openUrl(url)
          applicationManager.getEventLogger().logEvent(
            descriptorId, info.first, bootLoaderVersion, info.second, true
          )
        }
      }
      Logger.info(strings[0] + url)
    } catch (t: Throwable) {
      // This catch also handles failures from createLauncher and openProject.
      Logger.b(strings[7] + url + strings[16] + t.message)
      applicationManager.getDownloadManager().showAlert(i18n.tr(strings[10], descriptor.descriptor.name, t.message))
      applicationManager.getEventLogger().logEvent(
        descriptorId, info.first, bootLoaderVersion, info.second, false
      )
    }
  }
}
