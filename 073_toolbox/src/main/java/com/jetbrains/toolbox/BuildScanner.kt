/*
 * Walks a fixed child directory of the given root three levels deep (vendor, product, build) and
 * turns each build directory into an InstalledItem. Non-directories and one reserved build name
 * are skipped at every level, and a failure on one build is logged without stopping the scan.
 * loadBuild does the per-build work: it reads the manifest file, decodes it, resolves the index
 * location on macOS, then builds the item and keeps it only if it is valid.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.PackageType
import org.tinylog.b.VX
import java.io.File

class BuildScanner(private val dir: File) {

  /**
   * Returns only the builds that loaded; an empty or unreadable directory gives an empty list,
   * because listFiles nulls become empty arrays.
   */
  fun scanBuilds(locals: ChannelFactory2) : List<InstalledItem> {
    val builds = ArrayList<InstalledItem>()
    val root = FileUtils.resolveChild(dir, strings[7])
    val types = root.listFiles() ?: emptyArray()
    VX.j.a("${strings[13]}${root} ${types.joinToString()}")
    for (type in types) {
      if (!type.isDirectory) continue
      val vendor = type
      val products = type.listFiles() ?: emptyArray()
      VX.j.a("${strings[15]}${vendor}")
      for (product in products) {
        if (!product.isDirectory) continue
        val app = product
        val buildDirs = product.listFiles() ?: emptyArray()
        VX.j.a("${strings[18]}${buildDirs.joinToString()}")
        for (build in buildDirs) {
          try {
            if (build.name != strings[9] && build.isDirectory) {
              // A separate channel is created for each build directory, keyed by the product
              // directory, vendor name and product name.
              val local = locals.createChannel(app, vendor.name, app.name, false)
              loadBuild(local, build.path)?.let { item -> builds.add(item) }
            }
          } catch (t: Throwable) {
            // Catching Throwable here keeps one broken build from aborting the rest of the scan.
            VX.j.d(t, "${strings[21]}${build}${strings[24]}${app}${strings[16]}${vendor}")
          }
        }
      }
    }
    return builds
  }

  /**
   * Delegates straight to loadBuild with the given channel and directory.
   */
  fun findBuild(channel: ChannelDescriptor, buildDir: String, item: AppManifest): InstalledItem? {
    return loadBuild(channel, buildDir)
  }

  /**
   * Returns null instead of throwing for a missing, oversized, undecodable or invalid manifest,
   * logging the reason each time.
   */
  private fun loadBuild(channel: ChannelDescriptor, buildDir: String) : InstalledItem? {
    val settingsFile = InstalledItem.factory.getInstallDir(buildDir)
    if (!settingsFile.exists() || !settingsFile.isFile) {
      VX.j.a("${strings[2]}${buildDir}")
      return null
    }
    // Manifests larger than 5 MiB are ignored
    if (settingsFile.length() > 5242880) {
      VX.j.a("${strings[4]}${settingsFile.absolutePath}")
      return null
    }
    val settings : AppManifest = try {
        JsonCodec2.lenientJson.decodeFromString(settingsFile.readText())
    } catch (t: Throwable) {
      VX.j.a("${strings[23]}${settingsFile.absolutePath}")
      return null;
    }
    var indexFileDir = buildDir
    // On macOS, Dmg and Zip builds keep their index inside the single entry of the build
    // directory, so that entry's path replaces buildDir.
    if (PlatformInfo2.isMac() && (settings.packageInfo.type == PackageType.Dmg || settings.packageInfo.type == PackageType.Zip)) {
      indexFileDir = try {
          FileUtils.findSingleFile(File(indexFileDir)).absolutePath
        } catch (t: Throwable) {
          // When no single entry is found, a Dmg build is dropped, while a Zip build falls back to
          // the build directory itself.
          if (settings.packageInfo.type == PackageType.Dmg) {
            VX.j.a("${strings[8]}${settings.toJsonString()}")
            return null
          }
          indexFileDir
        }
    }
    val item = InstalledItem.factory.create(settings, buildDir, indexFileDir, channel)
    if (!item.isValid()) {
      VX.j.a("${strings[1]}${settingsFile.absolutePath}")
      return null
    }
    VX.j.a("${strings[17]}${buildDir} $item")
    return item
  }

  companion object { private val strings = decrypt(object {}.javaClass, 26) }
}
