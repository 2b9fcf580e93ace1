/*
 * Opens a ToolHistory over a file's stored index; any read failure overwrites that file with a
 * freshly built default index, which is then used.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

class CachedFileFactory private constructor() {
    private fun loadIndex(file: File): Zga = try {
        FileDocumentStore.readDocument(file)
    } catch (ex: Throwable) {
        val default = buildObject()
        FileDocumentStore.writeDocument(file, default)
        default
    }

    fun open(location: File): ToolHistory = ToolHistory(location, loadIndex(location))
}
