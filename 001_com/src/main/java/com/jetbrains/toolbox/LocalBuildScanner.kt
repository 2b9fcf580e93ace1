/*
 * Scans a three-level directory tree (author, id, build) below a fixed subfolder of the given
 * directory and turns each build directory into an InstalledTool. Each build directory gets its
 * own channel from ChannelLocator. loadItem then reads the metadata file and decodes it as an
 * AppDescriptor. On macOS it resolves the single entry of Dmg or Zip builds, and it keeps the tool
 * only if isValid passes. A failure at any step is logged and drops that item rather than ending
 * the scan.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import org.tinylog.kotlin.Logger

class LocalBuildScanner(private val directory: File) {


  fun collectItems(locals: ChannelLocator): List<InstalledTool> {
    // listFiles returns null when the folder is missing or unreadable; that case becomes an empty
    // array, so the scan returns an empty list.
    val dir = FileUtils2.resolveFile(directory, strings[1])
    val files = dir.listFiles() ?: emptyArray()
    // Shared empty fallback for the nested listFiles calls that return null.
    val profile = emptyArray<File>()



    Logger.info(strings[22] + dir + " " + files.joinToString())
    // The nested flatMaps flatten the author, id and build levels into one list. A plain file at
    // any level adds nothing.
    return files.flatMap { authorDir ->
      if (!authorDir.isDirectory) {
        emptyList<InstalledTool>()
      } else {
        val folders = authorDir.listFiles() ?: profile
        Logger.info(strings[5] + authorDir)

        folders.flatMap { id ->
          if (!id.isDirectory) {
            emptyList<InstalledTool>()
          } else {

            val dateDirs = id.listFiles() ?: profile
            Logger.info(strings[19] + dateDirs.joinToString())

            // Plain files and one specially named entry are skipped. Any Throwable from channel
            // creation or loading is logged with the build, id and author paths, and that entry is
            // dropped.
            dateDirs.mapNotNull {
              try {
                if (it.name.toString() == strings[18] || !it.isDirectory) {
                  return@mapNotNull null
                }
                // createChannel runs once per build directory, so an id folder with three builds
                // calls it three times.
                val channel = locals.createChannel(id, authorDir.name, id.name, false)

                loadItem(channel, it.path)
              }catch (e :Throwable){
                Logger.error(e, strings[17] + it +  strings[14] + id + strings[12] + authorDir)
                null
              }


            }
          }
        }
      }
    }

  }


  /**
   * Delegates to loadItem, so it returns null under the same conditions.
   */
  fun findItem(channel: Channel, buildDir: String, item: AppDescriptor): InstalledTool? {
    return loadItem(channel,  buildDir)
  }

  private fun loadItem(channel: Channel, buildDir: String): InstalledTool? {
    // The factory derives the metadata file's location from buildDir.
    val metadata = InstalledTool.FACTORY.resolveInstallDir(buildDir)
    if (!metadata.exists() || !metadata.isFile) {
      Logger.info(strings[20] + buildDir)
      return null
    } else if (metadata.length() > (5 * 1024 * 1024)) {
      Logger.info(strings[8] + metadata.absolutePath)
      return null
    } else {
      var descriptor : AppDescriptor
      // A read error or malformed JSON returns null instead of propagating.
      try {
        descriptor =  json.decodeFromString(AppDescriptor.serializer(), metadata.readText())
      } catch (e: Throwable) {
        Logger.info(strings[4] + metadata.absolutePath)
        return null
      }

      // appRoot stays equal to buildDir unless the macOS step below finds a single entry inside
      // it.
      var appRoot = buildDir
      if(EnvironmentInfo.instance.isMacOs && (descriptor.artifact.archiveType == ArchiveType.Dmg || descriptor.artifact.archiveType == ArchiveType.Zip)) {
        try {
          appRoot =  FileUtils2.findSingleFile(File(appRoot)).absolutePath
        }catch (e :Throwable){
          // If no single entry is found, a Dmg build is rejected, while a Zip build falls back to
          // buildDir as appRoot.
          if(descriptor.artifact.archiveType == ArchiveType.Dmg){
            Logger.info(strings[10] + descriptor.toJsonString())
            return null
          }
        }

      }

      // createTool gets both buildDir, where the metadata lives, and appRoot, which may point one
      // level deeper on macOS.
      val gh1 = InstalledTool.FACTORY.createTool(descriptor, buildDir, appRoot, channel)
      if (!gh1.isValid()) {
        Logger.info(strings[16] + metadata.absolutePath)
        return null
      }

      Logger.info(strings[24] + buildDir + " " + gh1)
      return gh1

    }


  }



  companion object{

    /**
     * Log message prefixes are read by fixed index, so reordering the entries changes which text
     * each log call prints.
     */
    private val strings = arrayOf(
      "\rpe-/\"qn)", "\u000fw`s\"5#-\n}", "dqi%uirb\u0003", "0\u00063mel1cv-", "8*\ni&g$p\u0003", "x#g%\u0010#f+%", "", ",\u000f", "\u001ax:|:9=(\bv\u0000|9=kpq>i\"\u0003\u0003{:~8\u001bl;f%\u0015", "\u00163.o\u0003?f+%\u0010)g(:7f ;E.n)", "", "\"3d\u0017}\r{:h\u001fz",
      "\u001bw}\u0017}\r{:h\u001fz}\u00045c.!:}?d\u000e-kche?bz,\u0012-f+p='", "\u0017|b?d\u000e-kche?bz,\u0017<k$'7c\"wm<h.m<g5wmc`\"8<!pn'>g\"vbwlx.4m!*}5muh;g$ge{Gx'38p,`/wg?0b\u007fk+>l'wl#w\r`)3,z\"`o7eg=l'n8|`,?#:l.q%&wd}",
      "2qd6f3q6g*ve$fpf2","\t>)qncduo%bh\"vf","wfm+=,p``+\u007fmhr)"
    )
  }

}
