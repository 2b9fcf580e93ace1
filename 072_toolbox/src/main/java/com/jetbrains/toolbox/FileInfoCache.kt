/*
 * Wraps a file's stored info in a HistoryStore. If loading throws anything, a fresh object is
 * built, saved for that file and used instead.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class FileInfoCache private constructor() {
    private fun loadInfo(file: File): fR {
        return try {
            TreeFileStore.instance.load(file)
        } catch (e: Throwable) {
            val newInfo = Collections.buildObject()
            TreeFileStore.instance.save(file, newInfo)
            newInfo
        }
    }

    fun getInfo(file: File): HistoryStore {
        return HistoryStore(file, loadInfo(file))
    }
}
