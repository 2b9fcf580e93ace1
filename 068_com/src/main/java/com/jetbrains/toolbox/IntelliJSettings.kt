/*
 * Helpers for locating and editing IDE settings files. editVmOptions loads a VM options file into
 * a VmOptionsEditor, runs the caller's block on it as receiver, then writes it back to the same
 * path. getCommonDataFolder derives one shared root from the config and system paths. The
 * LiteLocalFeedItem extensions place the plugins and VM options locations next to the item's
 * application directory, named after it plus a suffix.
 */
package com.jetbrains.toolbox

import java.io.File

private val decodedStrings =
        arrayOf("'z\u0010\u001B9!\u0015|z\u0015=br\u001B'\u0014\u000E..\u001E9q\u0011;w\u000E?qr;6WI=\n\u001A", "\rG'1\u0015b,(DA\fF!$U", " ", "\u0007\u0014S\u0016EY\u001F#\u0016\u001E\u0016\u001AN", "\u0013IB]I\"-YM\u0007N\u0018\"/IA\u0010EZSv\u0013\u0018JLC", "!\u0005#)xh4", "#\u000FE\u0012\u0000", "\u0003\u001BnvNT1I\u0018nH\u000B\u001F[\u0016+H\u0010\u0016UZ\u0016kvK<\u001En>\u000B\t</iO8F[", "yd", "ck2ep0BHOHNn\'", "", "{H1qd\\UEO=\u000E\u0011\u0014SQ?", "/vgoRk,o<Ss;c==SxEMk", "", ",F\f", "@7,h3ig-~4}=(mc=+uwpwug`rw7", "00>77-Yb");

fun editVmOptions(path: File, editor: VmOptionsEditor.() -> Unit) {
  val vmOptions = VmOptionsEditor.readVmOptions(path)
  editor(vmOptions)
  // Saving happens only after the block returns, so all its edits are written together; if the
  // block throws, nothing is saved.
  vmOptions.save(path)
}

private val ide_no_platform_update_property: String = decodedStrings[8]

/**
 * The middle fragment is inserted only on Windows.
 */
val env_idea_vmoptions_file: String =
        decodedStrings[15] + (if (OS.isWindows()) decodedStrings[11] else "") + decodedStrings[2]

/**
 * Returns the canonical common parent of the config and system directories,
 * or an empty string when the two paths don't share the expected layout.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  //invalid configuration!
  if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
    return ""
  }
  fun normalizeVmOptionsPath(str: String) = str.trim().replace(decodedStrings[0], "").replace("", "")
  val configNormalized = normalizeVmOptionsPath(configPath)
  val systemNormalized = normalizeVmOptionsPath(systemPath)
  val common = configNormalized.commonPrefixWith(systemNormalized)

  // Each normalized path must be exactly the shared prefix plus its own fixed suffix; any other
  // layout returns an empty string.
  if (configNormalized != common + decodedStrings[16] ||
          systemNormalized != common + decodedStrings[7]
  ) {
    return ""
  }
  // Trailing slashes are stripped from the prefix before it is resolved to a canonical path.
  return File(common.trimEnd('/')).canonicalPath
}

fun LiteLocalFeedItem.getPluginsPath() = this.applicationDir.let { it.parentFile / (it.name + decodedStrings[4]) }

fun LiteLocalFeedItem.getConfigPath() = IntelliJSettings.resolveIntellijConfigDirectory(this)

fun LiteLocalFeedItem.getVmOptionsPath() = getChannelVmOptionsPath(this)

fun getChannelVmOptionsPath(item: LiteLocalFeedItem) : java.io.File
= item.applicationDir.let {
  it.parentFile / (it.name + decodedStrings[12])
}
