package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

private object ResolveInstallInfo: () -> VersionInfo {
  // Decodes the obfuscated string table: two length-prefixed segment streams with different keys
  @Suppress("UNCHECKED_CAST")
  private val messages: Array<String> = run {
    val result = arrayOfNulls<String>(12)
    var index = 0
    var encoded = ""
    var segmentLength = 32
    var key = 123
    var secondPart = false
    var offset = -1
    while (true) {
      offset++
      result[index++] = xorDecode(key, toXorChars(encoded.substring(offset, offset + segmentLength)))
      offset += segmentLength
      if (offset < encoded.length) {
        segmentLength = encoded[offset].code
      } else if (!secondPart) {
        encoded = ""
        segmentLength = 20
        key = 76
        secondPart = true
        offset = -1
      } else {
        break
      }
    }
    result as Array<String>
  }

  private fun toXorChars(s:String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x11).toChar() }

  private fun xorDecode(key: Int, ca: CharArray): String =

    (ca.forEachIndexed { i, c -> ca[i] = c.code.xor(key.xor(when (i % 7) {0 -> '4'.code; 1 -> '5'.code; 2 -> 'J'.code; 3 -> 'X'.code; 4 -> '\''.code; 5 -> ','.code; else -> '\u0011'.code })).toChar() }.let {ca.concatToString()}).intern()

  @Suppress("LocalVariableName")
  override fun invoke(): VersionInfo {
    val defs = arrayOf(
      messages[2] to VersionInfo(messages[6], messages[7]),
      messages[11] to VersionInfo(messages[9], messages[1]),
      messages[5] to VersionInfo(messages[10], messages[0])
    )
    val state = Checks.getState()
    for (_vmOpFile in defs) {
      val (vmOptionsPath, verificationPattern) = _vmOpFile
      val vmOptions = File(vmOptionsPath)
      if (vmOptions.exists()) {
        try {
          val vmOpt_str = vmOptions.readText()
          val nameMatches = Regex(verificationPattern.name).find(vmOpt_str)
          val name = nameMatches?.groupValues?.getOrNull(1) ?: messages[4]
          val versionMatches = Regex(verificationPattern.version).find(vmOpt_str)
          val version = versionMatches?.groupValues?.getOrNull(1) ?: ""
          W7.i.b(messages[3] + vmOptionsPath + messages[8] + name + ' ' + version)
          return VersionInfo(name, version)
        } catch (e: Throwable) {
          // Ignored, continue with the next file
        }
      }
      if (state == null) break
    }
    // None of the files could be read
    return VersionInfo.getDefault()
  }
}
