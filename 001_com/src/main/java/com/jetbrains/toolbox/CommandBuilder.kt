/*
 * Builds a launch command string for an installed tool, with one builder for each OS family.
 * buildCommand stamps a value taken from the current time and hands it to the builder it picks.
 * Each builder resolves a launcher or application path from the tool's settings and fails through
 * ErrorThrower when that path is missing. Otherwise it splices the path between entries of a
 * string table. That table is filled once by unpack and decode, and every fixed text in the output
 * comes from it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import java.time.LocalDateTime
import kotlin.b.pM
import kotlin.text.StringsKt

object CommandBuilder {
  fun buildCommand(item: InstalledTool): String {
    // The value differs on each call because it ends with the current local time; every builder
    // inserts it right after its first table entry.
    val cacheKey = encodedStrings[27] + LocalDateTime.now().toString()
    // The OS checks run Windows, then Linux, then Mac, and the first match wins; if none matches,
    // the call ends in ErrorThrower without producing a command.
    if (Settings.instance.isWindowsOs()) {
      return buildPlainCommand(item, cacheKey)
    }
    if (Settings.instance.isLinuxOs()) {
      return buildQuotedCommand(item, cacheKey)
    }
    if (Settings.instance.isMacOs()) {
      return buildArchiveCommand(item, cacheKey)
    }
    ErrorThrower.throwWithCause(encodedStrings[18])
  }

  private fun buildPlainCommand(item: InstalledTool, withLove: String): String {
    // The launcher path is resolved relative to the install directory, the same way the Linux
    // builder does it.
    val path =
        FileUtils2.resolveFile(
            File(item.getInstallPath()), item.getSettings().getPackage().getLauncherPath())
    // A missing launcher fails with a message that carries the tool's name and its file, instead
    // of returning a command.
    if (!path.exists()) {
      ErrorThrower.throwWithCause(
          encodedStrings[24] + item.getSettings().getName() + encodedStrings[0] + item.getFile())
    }
    // The launcher path goes into the script in encoded form.
    return StringsKt.a(
        encodedStrings[21] +
            withLove +
            encodedStrings[6] +
            Base64Encoder.encode(pM.a(path.absolutePath)) +
            encodedStrings[10])
  }

  private fun buildQuotedCommand(
      item: InstalledTool,
      withLove: String
  ): String {
    val path =
        FileUtils2.resolveFile(
            File(item.getInstallPath()), item.getSettings().getPackage().getLauncherPath())
    if (!path.exists()) {
      // This error message names only the install path, not the tool.
      ErrorThrower.throwWithCause(encodedStrings[24] + item.getInstallPath())
    }
    // The path goes in as plain text, with no encoding and no final StringsKt.a pass, unlike the
    // Windows and Mac builders.
    return encodedStrings[1] + withLove + encodedStrings[7] + "" + path.absolutePath + encodedStrings[13]
  }

  private fun buildArchiveCommand(item: InstalledTool, withLove: String): String {
    val packaging: ArchiveType = item.getSettings().getPackage().getType()
    val animo = item.getFile()
    // Resolves the application path from the mounted image or the unpacked archive.
    val str: String =
        if (packaging === ArchiveType.Dmg) {
          // A Dmg must exist and pass the b check on its absolute path before its mount point is
          // looked up; a null mount point also fails.
          if (animo.exists() && animo.absolutePath.b(encodedStrings[14])) {
            val mountPoint = Registry.instance.findMountPoint(animo)
            if (mountPoint != null) mountPoint.absolutePath else ErrorThrower
                .throwWithCause(encodedStrings[23] + animo)
          } else {
            ErrorThrower.throwWithCause(
                encodedStrings[4] + animo)
          }
        } else if (packaging === ArchiveType.Zip) {
          val path = item.getSettings().getPackage().getLauncherPath()
          // A Zip launcher is resolved inside the install directory and canonicalized, so the
          // command carries the canonical path, which must exist.
          val launcher =
              FileUtils2.resolveInside(File(item.getInstallPath()), path)
          val absPath = launcher.canonicalPath
          if (File(absPath)
                  .exists()) absPath else ErrorThrower.throwWithCause(
              encodedStrings[8] + absPath + encodedStrings[22])
        } else {
          ErrorThrower.throwWithCause(encodedStrings[15] + packaging)
        }
    // An empty path from either branch is rejected as well.
    if (str.isEmpty()) {
      ErrorThrower.throwWithCause(
          encodedStrings[11] + animo)
    }
    val build = item.getSettings().getBuild()
    val pcmd =
        if (build.getNumber() >= 201000) {
          encodedStrings[17] + str + encodedStrings[12]
        } else {
          encodedStrings[20] + str + encodedStrings[16]
        }
    return StringsKt.a(
        encodedStrings[9] + withLove + encodedStrings[2] + pcmd + encodedStrings[5])
  }

  // String table, decoded once when the object is initialized.
  private val encodedStrings: Array<String> =
      ArrayList<String>(28)
          .also {
            // Entries from the first call take indices from 0 upward and those from the second
            // call follow, so each index depends on this call order.
            unpack("", '\u0006', 28, it)
            unpack("", '2', 59, it)
          }
          .toTypedArray()

  private fun unpack(blob: String, firstLength: Char, key: Int, out: MutableList<String>) {
    var index = 0
    var length = firstLength.code
    while (true) {
      out.add(decode(key, blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) {
        return
      }
      length = blob[index].code
      index++
    }
  }

  /**
   * Each char is XORed with key XOR a salt chosen by its position modulo 7, so position 7 reuses
   * the salt of position 0. One-char strings first get an extra XOR with 0x1b, and every result is
   * interned.
   */
  private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x1b).toChar()
    }
    for (i in chars.indices) {
      val salt =
          when (i % 7) {
            0 -> 22
            1 -> 8
            2 -> 105
            3 -> 71
            4 -> 116
            5 -> 47
            else -> 27
          }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
