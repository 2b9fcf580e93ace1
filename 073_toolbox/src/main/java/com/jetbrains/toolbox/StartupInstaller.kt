/*
 * Sets the application up to start from a desktop entry. run copies a bundled resource to the
 * desktop-directory path, makes sure the install directory exists, then calls install and
 * installDesktopEntry. install builds the launch command, icon path, property map and action map,
 * hands them to DesktopEntryProcessor, then runs a helper executable with a timeout. All literal
 * text comes from the decoded table, which is built when the companion loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import kotlin.b.pH
import kotlin.b.pl
import org.tinylog.b.VX

class StartupInstaller private constructor() {
  fun install(dir: File, minimized: Boolean) {
    val cliExecutable = File(dir, decoded[26])
    val cliExecutableHolder = cliExecutable.absolutePath
    val path = buildString {
      // If the environment value is set, it replaces the tools directory as the start of the
      // command, and the minimized flag then picks the suffix.
      append(System.getenv(decoded[35]) ?: AppPaths.instance.getToolsDir().absolutePath)
      if (minimized) append(decoded[22]) else append(decoded[37])
    }
    val roamingDirHolder = AppPaths.instance.getRoamingDir()
    val iconH = resolveChild(roamingDirHolder, decoded[17]).absolutePath
    val properties = pH.b(Pair(decoded[42], iconH), Pair(decoded[10], path), Pair(decoded[36], decoded[7]),
      Pair(decoded[6], decoded[12]), Pair(decoded[39], decoded[24]), Pair(decoded[4], decoded[33]),
      Pair(decoded[0], decoded[11]), Pair(decoded[21], decoded[34]), Pair(decoded[29], decoded[30]),
      Pair(decoded[9], decoded[43])
    )

    val actions = pH.a(
      Pair(decoded[25], decoded[14]),
      Pair(decoded[38], decoded[27]),
      Pair(decoded[20], decoded[31]),
      Pair(decoded[18], decoded[41])
    )
    DesktopEntryProcessor.instance.writeDesktopEntry(cliExecutableHolder, properties, actions)
    VX.j.b(decoded[5] + cliExecutableHolder)
    VX.j.b(decoded[3])
    // Failures while finding or running the helper are only logged, so install still returns
    // normally after the entry is written.
    try {
      val updateBinary = AppPaths.instance.findExecutable(decoded[16])
        ?: ErrorReporter.throwError(decoded[8])
      ProcessHelper.runProcessWithTimeout(updateBinary, pl.b(decoded[1], decoded[19], decoded[32]))
    } catch (ex: Throwable) {
      VX.j.d(ex, decoded[28])
    }
  }

  fun run() {
    val desktopPath = DesktopEntryProcessor.instance.getDesktopDirPath()
    val fromDesktopFile = File(desktopPath)
    // A failed copy is only logged, and run still goes on to the install steps below.
    try {
      val input = javaClass.getResourceAsStream(decoded[23])
      input.use { stream ->
        val out = FileOutputStream(fromDesktopFile)
        out.use { stream.copyTo(it) }
      }
    } catch (ex: Throwable) {
      VX.j.d(ex, decoded[15])
    }

    val installDirHolder = AppPaths.instance.getInstallDir()
    if (!installDirHolder.exists()) {
      // mkdirs also creates missing parents, and its result is not checked.
      installDirHolder.mkdirs()
    }
    // run always passes false, so the non-minimized suffix is used.
    install(installDirHolder, false)
    DesktopEntryProcessor.instance.installDesktopEntry()
  }

  companion object {
    // Obfuscated string table, decoded once when the class loads
    private val decoded: Array<String> = unpackAll()

    private fun unpackAll(): Array<String> {
      val table = arrayOfNulls<String>(44)
      val next = unpack("", 14, 78, table, 0)
      // This call starts at the index the first call returned, so both calls fill one 44-slot
      // table.
      unpack("", 4, 100, table, next)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each entry is followed by one char holding the length of the next entry
    private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each slice is prepared, XOR-decoded with key, and stored at the next index.
        into[index++] = decrypt(key, prepare(packed.substring(offset, offset + length)))
        offset += length
        // Returns the next free index once the offset reaches the end of packed.
        if (offset >= packed.length) return index
        length = packed[offset].code
        offset++
      }
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      // Only one-char entries get the extra XOR with 0x2a; longer ones pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions and is XORed with key; for example, key 78 at
        // position 0 gives 78 xor 35 = 109.
        val mask = when (i % 7) {
          0 -> 35
          1 -> 126
          2 -> 51
          3 -> 103
          4 -> 29
          5 -> 56
          else -> 42
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern makes equal decoded strings share one pooled instance.
      return String(chars).intern()
    }
  }
}
