/*
 * Repairs and completes the settings held by a VmOptionsEditor. One method adds notification token
 * and port-file properties when they are absent. Another drops IDE directory properties that point
 * at nonexistent paths inside the temp directory, and a third restores the default -Xmx when the
 * current one is unreadable or smaller. All three work only through the editor's accessors and
 * write nothing to disk themselves.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VmOptionsValidator(
    private val fileSystem: FileSystem,
    private val portsDirectory: Path,
) {
    @OptIn(ExperimentalUuidApi::class)
    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        // Existing values are kept, so repeated calls never replace an already set token or port
        // file.
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue: String = Uuid.random().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }

        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            // The file name is a fresh random UUID under portsDirectory; only the path is
            // recorded, no file is created here.
            val toolboxPortFile: Path = portsDirectory.resolve("${Uuid.random()}.port")
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile.toString())
        }
    }

    fun removeTempSystemOptions(editor: VmOptionsEditor, tempDir: Path = StandardPaths.okioTempDir) {
        // Remove idea dir properties pointing to missing directories under the temp directory
        val dropDirs = listOf(
            "idea.config.path",
            "idea.system.path",
            "idea.plugins.path",
            "idea.log.path",
        )
        dropDirs.forEach { dirToDrop ->
            editor.getSystemProperty(dirToDrop)?.let { prop ->
                val path = prop.value.toPath()
                // Both conditions must hold: a directory that exists, or one outside tempDir,
                // keeps its property.
                if (!fileSystem.exists(path) && tempDir.contains(path)) {
                    Logger.debug("$prop is under temp directory and doesn't exist, removing property")
                    editor.removeSystemProperty(dirToDrop)
                }
            }
        }
    }

    /**
     * Example: if the default parses to 2048 MB and the current value to 1024 MB, the default is
     * applied; 4096 MB is kept. An unparsable current value is replaced, while an unparsable
     * default makes the method do nothing.
     */
    fun ensureXmxOption(defaultEditor: VmOptionsEditor, path: Path, editor: VmOptionsEditor) {
        val defaultXmx = defaultEditor.xmx
        val defaultXmxInMb = defaultXmx?.inMegaBytes()
        if (defaultXmx == null || defaultXmxInMb == null) {
            Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            return
        }
        val xmx = editor.xmx
        val xmxMb = xmx?.inMegaBytes()
        if (xmxMb == null) {
            Logger.warn("ensureCorrectSettings: unable to parse xmx in $path, restoring default value of $defaultXmx")
            editor.applyVmOption(defaultXmx)
            return
        }
        if (xmxMb < defaultXmxInMb) {
            Logger.warn(
                "ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. " +
                        "Restoring default value of $defaultXmx in $path"
            )
            editor.applyVmOption(defaultXmx)
        }
    }
}
