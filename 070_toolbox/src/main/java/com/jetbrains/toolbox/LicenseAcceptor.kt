/*
 * Tracks whether the user has accepted the terms for the version bundled as a resource, and
 * records each decision with the AgreementStore. The accepted version is kept in ValueStore and,
 * on Windows, in a current-user registry value. isAccepted compares the bundled version with the
 * stored one, and construction reports that result through a launched coroutine. Installation and
 * device identifiers are read from ValueStore, or generated and written when the read returns
 * null. Constant strings come from a companion table built by XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox

import concurrency.coroutines.CoroutineLauncher
import com.jetbrains.toolbox.model.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

class LicenseAcceptor(
  private val acceptor: AgreementStore,
  private val fileName: String = strings[23]
) {
  private val registryPath = strings[9]
  private val registryValue = strings[19]
  suspend fun acceptTerms(accepted: Boolean) {
    // A refusal is recorded, the registry value is removed, and the process exits with status 1,
    // so the code below runs only for an acceptance.
    if (!accepted) {
      Logger.warn(
        strings[5])
      acceptVersion(
        false,
        ""
      )
      if (PlatformInfo.isWindowsOs) {
        PathProviders.removeRegistryValue(
          RegistryHive.RegistryHive_HKCU,
          registryPath,
          registryValue
        )
      }
      exitProcess(1)
    }
    Logger.info(
      strings[7]
    )
    // The bundled version is persisted before acceptance is recorded, so a later isAccepted call
    // compares it against itself and returns true.
    val bundledVersion = readBundledVersion().toString()
    ValueStore.write(
      strings[1],
      fileName,
      bundledVersion
    )
    acceptVersion(
      true,
      bundledVersion
    )
    if (PlatformInfo.isWindowsOs) {
      PathProviders.writeRegistryValue(
        RegistryHive.RegistryHive_HKCU,
        registryPath,
        registryValue,
        bundledVersion
      )
    }
    stateFlow.receiveFirstSignal()
  }

  fun isAccepted(): Boolean {
    // True when the stored version is the same as or newer than the bundled one.
    return readBundledVersion().comparableValue() <= readStoredVersion().comparableValue()
  }

  val installationId: String
    get() = ValueStore.read(
      "",
      strings[2],
    ) ?: UUID.randomUUID().toString().also {
      ValueStore.write(
        "",
        strings[6],
        it
      )
    }
  val deviceId: String
    get() = ValueStore.read(
      "",
      strings[17]
    ) ?: generateDeviceId()

  private fun generateDeviceId(): String {
    val formatter = DateTimeFormatter.ofPattern(
      strings[18]
    )
    val today = LocalDate.now()
    // For example, on macOS the id is the formatted date, then 2, then a random UUID.
    val osNumber = if (PlatformInfo.isWindowsOs) 1 else if (PlatformInfo.isMacOs) 2 else if (PlatformInfo.isLinuxOs) 3 else 0
    return "${formatter.format(today)}$osNumber${UUID.randomUUID()}".also {
      ValueStore.write(
        "",
        strings[14],
        it
      )
    }
  }

  /**
   * runCatching turns any read failure, including a null first line, into an empty string, so a
   * Version is always built instead of an exception escaping.
   */
  private fun readVersion(stream: InputStream): Version = stream
    .runCatching {
      InputStreamReader(this).buffered().use {
        // Only the first line is used, with two substrings stripped before trimming.
        it.readLine().replace(
          strings[8],
          ""
        )
          .replace(
            strings[15],
            ""
          )
      }
    }
    .getOrDefault("")
    .trim()
    .let { Version(it) }
  private fun readBundledVersion(): Version = openVersionResource().use { readVersion(it) }

  private fun readStoredVersion(): Version = ValueStore.read(
    strings[11], fileName)
    .orEmpty()
    .let(::Version)
  private fun openVersionResource(): InputStream = javaClass.getResourceAsStream(strings[0])

  init {
    // Failures are logged and swallowed, so reading the version can never make construction throw.
    try {
      val acceptedBefore = isAccepted()
      val bundledVersionString = readBundledVersion().toString()
      CoroutineLauncher.launch {
        acceptVersion(acceptedBefore, bundledVersionString)
      }
    } catch (e: Throwable) {
      Logger.error(
        e,
        strings[22]
      )
    }
  }

  private val stateFlow = RequestSender<Unit>()

  private suspend fun acceptVersion(acceptedBefore: Boolean, bundledVersionString: String) {
    acceptor.recordAcceptance(acceptedBefore, bundledVersionString)
  }

  private companion object {
    // String constants, decoded once when the class is loaded
    val strings: Array<String> = ArrayList<String>(24).also {
      decodeChunks("", 9, 37, it)
      decodeChunks("", 29, 41, it)
    }.toTypedArray()

    // Every chunk after the first is preceded by a char holding its length
    private fun decodeChunks(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      // Starting at -1 puts the first chunk at index 0 with no length char before it. With
      // firstLength 9, the first chunk covers indices 0 to 8, the length comes from index 9, and
      // the next chunk starts at 10.
      var position = -1
      var chunkLength = firstLength
      while (true) {
        position++
        out.add(decode(key, prepare(data.substring(position, position + chunkLength))))
        position += chunkLength
        if (position >= data.length) return
        chunkLength = data[position].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Single-character chunks get an extra XOR with 6 before the shared decode step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 6).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position, and XOR with key xor mask is its own
        // inverse.
        val mask = when (index % 7) {
          0 -> 39
          1 -> 119
          2 -> 88
          3 -> 27
          4 -> 17
          5 -> 79
          else -> 6
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
