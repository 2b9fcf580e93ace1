/*
 * Loads, edits, checks and writes a VM options file. edit reads the file into an editor, runs the
 * caller's block, then calls validateAndSave. That drops options matching the platform's
 * incompatible prefixes, fixes settings against the platform's default content and overwrites the
 * file as UTF-8.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.feed.IntelliJPlatformData
import okio.FileSystem
import okio.Path
import okio.buffer

class VmOptionsManagerImpl(private val fileSystem: FileSystem, private val vmOptionsValidator: VmOptionsValidator) : VmOptionsManager {
    override fun validateAndSave(
        path: Path,
        editor: VmOptionsEditor,
        intelliJPlatformData: IntelliJPlatformData?
    ) {
        // Without platform data nothing is cleaned or written.
        if (intelliJPlatformData == null) return
        intelliJPlatformData.incompatibleVmoptions.forEach {
            editor.removeOptionsByPrefix(it)
        }
        ensureCorrectSettings(
            editor,
            intelliJPlatformData.vmoptionsContent,
            path
        )
        // Creates a missing parent folder so the sink below can open the file.
        path.parent?.let { fileSystem.createDirectories(it) }

        fileSystem.sink(path).buffer().use { it.writeUtf8(editor.toString()) }
    }

    /**
     * The defaults are parsed into a separate editor that only feeds the Xmx check; the live
     * editor then loses temporary system options and gets notification properties.
     */
    fun ensureCorrectSettings(editor: VmOptionsEditor, defaultVmOptionsContent: String, path: Path) {
        val defaultEditor = createFromLines(defaultVmOptionsContent.lines())
        vmOptionsValidator.ensureXmxOption(
            defaultEditor,
            path,
            editor
        )
        vmOptionsValidator.removeTempSystemOptions(editor)
        vmOptionsValidator.ensureIdeNotificationProperties(editor)
    }

    override fun createEditor(path: Path): VmOptionsEditor {
        return try {
            val content = fileSystem.read(path) {
                readUtf8()
            }
            createFromLines(content.lines())
        } catch (error: Exception) {
            IntellijVmOptionsEditor(emptyList())
        }
    }

    override fun edit(path: Path, intelliJPlatformData: IntelliJPlatformData, block: VmOptionsEditor.() -> Unit) {
        val editor = createEditor(path)
        editor.block()
        validateAndSave(
            path,
            editor,
            intelliJPlatformData
        )
    }

    fun createFromLines(lines: List<String>): VmOptionsEditor {
        // Blank lines are dropped and the rest trimmed, so "  -Xmx2g " is parsed as "-Xmx2g".
        return IntellijVmOptionsEditor(lines.filter { it.isNotBlank() }.map { VmOption.createVmOption(it.trim()) })
    }

}
