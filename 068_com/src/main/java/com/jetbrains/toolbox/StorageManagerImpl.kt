package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StorageManagerImpl(
  private val storageFile: File,
  isInstall: Boolean = false,
  suppressOnboarding: Boolean = false,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : StorageManager, CoroutineScope {

  private val parser = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = false
  }

  /**
   * Declared after parser and before the init block, so the storage state already exists when init
   * starts collecting and checks firstRunDate.
   */
  override val storage = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

  /**
   * Any failure falls back to a fresh Storage. For example, with isInstall false, a missing or
   * empty file yields firstRunDate = now, while a decoding error yields the parent directory's
   * modification time. With isInstall true, firstRunDate is always null.
   */
  private fun loadStorage(
    isInstall: Boolean, suppressOnboarding: Boolean
  ) = runCatching {
    val content = storageFile.readText()
    // An empty file is turned into an IOException so it takes the same fallback as a missing file.
    if (content.isEmpty()) {
      throw IOException()
    }
    jsonx.decodeFromString(Storage.serializer(), content)
  }.getOrElse { cause ->
    val onboarding = if (suppressOnboarding) Onboarding() else Onboarding.empty

    // FileNotFoundException is itself an IOException, so the second branch catches all I/O
    // failures.
    if (isInstall) Storage(
      firstRunDate = null, onboarding = onboarding
    ) else if (cause is FileNotFoundException || cause is IOException) Storage(
      firstRunDate = Instant.now().toISOString(), onboarding = onboarding
    )
    else (Storage(
      firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString(), onboarding = onboarding
    ))
  }

  /**
   * Stores the running build only when it differs from the stored one and Build.isSNAPSHOT is
   * false, so snapshot runs leave the recorded version unchanged.
   */
  fun checkLastStartedVersion() {
    val build = Build.version
    if (storage.value.lastStartedVersion != build && !Build.isSNAPSHOT) {
      update { it.copy(lastStartedVersion = build) }
    }
  }

  /**
   * Encodes with parser, so every default-valued field appears in the resulting object.
   */
  val storageObject: JsonObject
    get() = parser.encodeToJsonElement(Storage.serializer(), storage.value).jsonObject

  /**
   * Hashes the UTF-8 bytes of the full HTML and returns true if the hex digest matches any stored
   * hash.
   */
  fun isLicenseAgreementAccepted(fullLicenseAgreementHtml: String): Boolean {
    val digest = MessageDigest.getInstance(strings[10])
    digest.update(fullLicenseAgreementHtml.toByteArray())
    val html = digest.digest().toHex()
    return storage.value.acceptedLicenseAgreementHashes.any { it == html }
  }

  /**
   * Appends the hex digest of the HTML to the accepted hashes. Acceptance is keyed by content, so
   * any change to the HTML needs a new acceptance.
   */
  fun setLicenseAgreementAccepted(fullLicenseAgreementHtml: String) {
    val digest = MessageDigest.getInstance(strings[7])
    digest.update(fullLicenseAgreementHtml.toByteArray())
    val html = digest.digest().toHex()
    update {
      it.copy(
        acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + html
      )
    }
  }

  init {
    if (!isInstall) {
      // Persist every storage change to disk.
      launch {
        // StateFlow emits its current value on collection and skips equal values, so the state is
        // saved once at start and then after each distinct change.
        storage.collect { saveStorage() }
      }

      if (storage.value.firstRunDate == null && !isInstall) {
        update {
          it.copy(
            firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString()
          )
        }
      }
    }
  }

  private fun saveStorage() {
    if (OS.isWindows) {
      Win32Integration.setFileAttributesNormal(storageFile)
    }
    // Compact JSON replaces the whole file on each save.
    val data = parser.encodeToString(Storage.serializer(), storage.value)
    storageFile.writeText(data)
  }

  companion object {
    // Encoded string constants, decoded once when the class is loaded.
    private val strings: Array<String?> = arrayOfNulls<String>(11).also { table ->
      var count = 0
      // count is shared across calls, so each call fills the next table slots. The first segment
      // uses firstLength. Each later segment's length is read from the char at the boundary, which
      // is then skipped.
      fun decodeSegments(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
          table[count++] = decodeString(key, prepareChars(data.substring(index, index + length)))
          index += length
          if (index >= data.length) break
          length = data[index].code
          index++
        }
      }
      decodeSegments("", 16, 104)
      decodeSegments("", 11, 23)
    }

    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x11).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key XOR a mask picked by index % 7. For example, index 8 gives 8 % 7
     * = 1, so the mask is 18.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 85
          1 -> 18
          2 -> 49
          3 -> 103
          4 -> 58
          5 -> 35
          else -> 17
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
