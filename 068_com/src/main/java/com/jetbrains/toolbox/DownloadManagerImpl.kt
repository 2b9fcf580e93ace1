/*
 * Keeps a download cache directory and a table of downloads that are still running. The directory
 * is worked out from the current settings on each call: under the home path on Mac, under the
 * install directory elsewhere, and it is created if missing. Cleanup deletes entries older than
 * the cache TTL, or every entry when forced. On other systems than Mac, the init block watches
 * settings and wipes the old download folder whenever the install directory changes.
 * registerDownload keeps one progress per URL and drops the entry once that progress finishes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

class DownloadManagerImpl(private val settingsManager: SettingsManager, private val certificateManager: CertificateManager) :
  DownloadManager {
  /**
   * Keyed by URL, so callers asking for the same URL get the same progress.
   */
  private val downloads = mutableMapOf<String, ActionProgress>()
  override val fileDownloader: FileDownloader = FileDownloaderImpl(this)

  init {
    if (!OS.isMac()) settingsManager.launch {
      // The fold is seeded with the current install directory, so an emission with an unchanged
      // directory wipes nothing.
      settingsManager.settings.scan(
        getApplicationInstallDirectory(settingsManager.settings.value)
      ) { previousInstallDirectory, newSettings ->
        val newInstallDirectory = getApplicationInstallDirectory(newSettings)
        if (previousInstallDirectory != newInstallDirectory) {
          File(previousInstallDirectory).div(DOWNLOAD_DIR).cleanupDirectory(true)
        }
        newInstallDirectory
      }.collect()
    }
  }

  override fun createSession(): DownloadSession = DownloadSessionImpl(settingsManager, certificateManager, this)

  override fun getDownloadDirectory(): File {
    val directory = if (OS.isMac()) File(StandardPaths.getHome().canonicalPath + STRINGS[5])
    else File(getApplicationInstallDirectory(settingsManager.settings.value))
    val downloadDir = directory / DOWNLOAD_DIR

    // mkdirs also creates any missing parent directories.
    if (!downloadDir.exists()) downloadDir.mkdirs()

    return downloadDir
  }

  private fun File.cleanupDirectory(force: Boolean = false) {
    val currentTimeMillis = System.currentTimeMillis()
    val maxAge = settingsManager.settings.value.internal.downloadCacheTTL
    // listFiles gives null when the path is not a readable directory, and then nothing is deleted.
    listFiles()?.forEach { x ->
      if (force || x.lastModified() + maxAge < currentTimeMillis) {
        x.deleteRecursively()
      }
    }
  }

  override fun cleanupDownloadDirectory(force: Boolean) {
    getDownloadDirectory().cleanupDirectory(force)
  }

  override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
    // Forget the download once it has finished
    GlobalScope.launch {
      progress.awaitFinish()
      downloads.remove(url)
    }

    // putIfAbsent returns the progress already stored for this URL, so the caller shares it
    // instead of the new one.
    return downloads.putIfAbsent(url, progress) ?: progress
  }

  override fun getNetworkDownloadTimeout(): Duration {
    val timeoutMillis = settingsManager.settings.value.network.timeout
    return when {
      // A timeout of zero or below falls back to the ten-minute default.
      timeoutMillis > 0 -> Duration.ofMillis(timeoutMillis)
      else -> DEFAULT_DOWNLOAD_TIMEOUT
    }
  }
}

// Strings of this file are stored encoded and decoded on first use.
private val STRINGS: Array<String> = decodeStrings()

private fun decodeStrings(): Array<String> {
  val strings = ArrayList<String>(7)
  decodeSegment("", 15, 68, strings)
  decodeSegment("", 33, 122, strings)
  return strings.toTypedArray()
}

// Every chunk after the first is preceded by a char holding its length.
private fun decodeSegment(encoded: String, firstChunkLength: Int, key: Int, out: MutableList<String>) {
  var chunkLength = firstChunkLength
  var index = 0
  while (true) {
    // The first chunk length comes from the parameter, and every later length is read from the
    // char just before its chunk.
    out += decodeString(key, prepareChars(encoded.substring(index, index + chunkLength)))
    index += chunkLength
    if (index >= encoded.length) return
    chunkLength = encoded[index].code
    index++
  }
}

private fun prepareChars(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  // Single-char chunks get one extra XOR before the key pass.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0xd).toChar()
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 122
      1 -> 116
      2 -> 116
      3 -> 103
      4 -> 113
      5 -> 56
      else -> 13
    }
    // The salt cycles by position: index 8 gives 8 % 7 = 1, so it uses salt 116.
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
