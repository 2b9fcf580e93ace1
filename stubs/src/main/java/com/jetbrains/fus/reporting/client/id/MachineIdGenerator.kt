// Stand-in for the usage-statistics library's machine id: an anonymized (hashed) id of this machine,
// read from the operating system's own machine id.
package com.jetbrains.fus.reporting.client.id

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object MachineIdGenerator {

  /**
   * A SHA-256 of this machine's id with [productCode] and [salt], as hex; null when the system
   * gives no machine id.
   */
  fun getAnonymizedMachineId(productCode: String, salt: String): String? {
    val machineId = systemMachineId()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("$productCode:$salt:$machineId".toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
  }

  private fun systemMachineId(): String? {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return runCatching {
      when {
        os.startsWith("windows") -> Advapi32Util.registryGetStringValue(
          WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid",
        )
        os.startsWith("mac") -> macPlatformUuid()
        else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
          .map { Path.of(it) }
          .firstOrNull { Files.isReadable(it) }
          ?.let { Files.readString(it) }
      }
    }.getOrNull()
  }

  private fun macPlatformUuid(): String? {
    val process = ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
    return Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").find(output)?.groupValues?.get(1)
  }
}
