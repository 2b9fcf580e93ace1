/*
 * Writes and inspects .desktop files through an okio FileSystem. ensureDotDesktopFile merges
 * managed entries with those already in the file and rewrites the file only when something
 * changed, then refreshes the icon cache. checkConflictingDesktopFiles only logs about other files
 * that claim the same StartupWMClass.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class DotDesktopAccessorImpl(
    private val fileSystem: FileSystem,
    private val updateIconCache: () -> Unit,
    private val forEachFoundDesktopFile: (task: (path: Path, entries: Map<String, String>) -> Unit) -> Unit,
    private val inTest: Boolean
) : DotDesktopAccessor {
    override fun ensureDotDesktopFile(
        dotDesktopFilePath: Path,
        updatedDotDesktopEntries: Map<String, String>,
        customizableEntries: Map<String, String>,
    ): Map<String, String> {
        // A missing file always has to be written.
        var needRewrite = !fileSystem.exists(dotDesktopFilePath)

        val alreadyCustomizedEntries = mutableMapOf<String, String>()
        // These local mutable copies shadow the parameters, so the caller's maps are left
        // unmodified.
        val updatedDotDesktopEntries = updatedDotDesktopEntries.toMutableMap()
        val customizableEntries = customizableEntries.toMutableMap()
        val existingDotDesktopEntries = if (fileSystem.exists(dotDesktopFilePath)) {
            val existingDotDesktopFileContents = fileSystem.parseDotDesktopFile(dotDesktopFilePath)
            existingDotDesktopFileContents.forEach { existingDotDesktopEntry ->
                when {
                    // For a managed key, a different value in the file forces a rewrite.
                    updatedDotDesktopEntries.containsKey(existingDotDesktopEntry.key) -> {
                        val needToWriteUpdate =
                            existingDotDesktopEntry.value != updatedDotDesktopEntries[existingDotDesktopEntry.key]
                        needRewrite = needRewrite || needToWriteUpdate
                    }

                    else -> {
                        // Any other existing key is kept as it is, and its default in
                        // customizableEntries is dropped so that a user's edit is not overwritten.
                        customizableEntries.let { it.remove(existingDotDesktopEntry.key) }
                        alreadyCustomizedEntries[existingDotDesktopEntry.key] =
                            existingDotDesktopEntry.value
                    }
                }
            }

            // A managed key that is absent from the file also forces a rewrite; for example, the
            // file has only Name while Exec is managed.
            if (!needRewrite) {
                needRewrite = updatedDotDesktopEntries.keys.any {
                    !existingDotDesktopFileContents.keys.contains(it)
                }
            }
            existingDotDesktopFileContents
        } else {
            emptyMap()
        }

        // The customizable entries that remain are ones not yet in the file, so they alone can
        // trigger a write; in the merge, later maps win on duplicate keys.
        if (needRewrite || customizableEntries.isNotEmpty()) {
            val dotDesktopFileContent = buildString {
                append("[Desktop Entry]").append('\n')
                (updatedDotDesktopEntries + alreadyCustomizedEntries + customizableEntries).forEach { (key, value) ->
                    append("$key=$value").append('\n')
                }
            }
            dotDesktopFilePath.parent!!.let { fileSystem.createDirectories(it) }

            fileSystem.write(dotDesktopFilePath, false) {
                writeUtf8(dotDesktopFileContent)
            }
            // The file becomes readable by everyone, and writable and executable by the owner
            // only; this step is skipped in tests.
            if (!inTest) {
                val dotDesktopJavaFile = dotDesktopFilePath.toFile()
                dotDesktopJavaFile.setReadable(true, false)
                dotDesktopJavaFile.setWritable(true, true)
                dotDesktopJavaFile.setExecutable(true, true)
            }
            updateIconCache()
        }
        // Returns the entries read before any write, or an empty map for a new file.
        return existingDotDesktopEntries
    }

    override fun checkConflictingDesktopFiles(dotDesktopFilePath: Path, startupWmClass: String) {
        // warn about other desktop files claiming the same StartupWMClass
        forEachFoundDesktopFile { it, entries ->
            if (it != dotDesktopFilePath) {
                // Each other found file with the same StartupWMClass gets a warning, plus an error
                // if its Icon path does not exist.
                if (entries["StartupWMClass"] == startupWmClass) {
                    Logger.warn("Found clashing Desktop entry for '$startupWmClass': '$it'")
                    entries["Icon"]?.toPath()?.let { path ->
                        if (!fileSystem.exists(path)) {
                            Logger.error("For '$it': the icon file '$path' doesn't exist, so the icon in the launcher might be broken")
                        }
                    }
                }
            }
        }
    }
}
