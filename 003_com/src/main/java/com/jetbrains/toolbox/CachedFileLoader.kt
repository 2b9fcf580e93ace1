/*
 * Opens an EventJournal over a file's parsed contents; if reading throws anything, a fresh
 * ConfigBuilder object is written to the file and used instead.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class CachedFileLoader {

  private fun loadOrCreate(file: File): fR {
    @Suppress("SwallowedException", "Unused")
    try {
      return AppFileReader.read(file)
    } catch (e: Throwable) {
      val json = ConfigBuilder.buildObject()
      AppFileReader.writeText(file, json)
      return json
    }
  }

  fun openFile(file: File): EventJournal = EventJournal(file, loadOrCreate(file))
}
