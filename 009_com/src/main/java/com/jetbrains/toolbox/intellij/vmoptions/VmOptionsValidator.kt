/*
 * Keeps a .vmoptions editor consistent through three independent checks. The first adds the
 * notification token and port-file properties when they are missing. The second drops IDE
 * directory properties that point into a temp directory that no longer exists. The third raises
 * -Xmx back to a default value. Each check changes only the editor passed in, and the file system
 * is only queried for whether paths exist.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.UUID

internal class VmOptionsValidator(
    private val fileSystem: FileSystem,
) {

    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        // Existing values are kept, and a random UUID is generated only when the property is
        // absent, so the token stays the same across later calls.
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue = UUID.randomUUID().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }

        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            // The name is built from the editor's hashCode under the ports folder of the Toolbox
            // cache. Because it is written only once, later calls keep the first stored name.
            val toolboxPortFile = StandardPaths.toolboxCacheDir.resolve("ports").resolve("${editor.hashCode()}.port")
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile.toString())
        }
    }

    fun removeTempSystemOptions(editor: VmOptionsEditor, tempDir: Path = StandardPaths.okioTempDir) {
        // Both the temp directory and each property path are canonicalized before the prefix
        // comparison.
        val temporary = tempDir.toFile().canonicalPath
        val dropDirs = listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path")

        for (dirToDrop in dropDirs) {
            val prop = editor.getSystemProperty(dirToDrop) ?: continue
            val path = prop.value.toPath()
            val canonicalPath = path.toFile().canonicalPath
            // A property is removed only if its directory is missing and lies under temp; existing
            // temp directories and missing non-temp directories are kept.
            if (fileSystem.exists(path).not()) {
                if (canonicalPath.startsWith(temporary)) {
                    Logger.debug(
                        "$prop=$canonicalPath is under temp directory and doesn't exist, removing property"
                    )
                    editor.removeSystemProperty(dirToDrop)
                }
            }
        }
    }

    fun ensureXmxOption(defaultEditor: VmOptionsEditor, path: Path, editor: VmOptionsEditor) {
        val defaultXmx = defaultEditor.getXmx()
        val defaultXmxInMb = defaultEditor.getXmx()?.inMegaBytes()

        // If the default cannot be parsed or converted to megabytes, the editor is left unchanged.
        if (defaultXmx == null || defaultXmxInMb == null) {
            Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            return
        }

        val xmxMb = editor.getXmx()?.inMegaBytes()
        if (xmxMb == null) {
            Logger.warn(
                "ensureCorrectSettings: unable to parse xmx in $path, " +
                    "restoring default value of $defaultXmx"
            )
            // A current value that cannot be parsed is replaced by the default.
            editor.applyVmOption(defaultXmx)
            return
        }

        // Only lower values are raised. For example, with a default of 2048m, a current 1024m
        // becomes 2048m, while 4096m is kept.
        if (xmxMb < defaultXmxInMb) {
            Logger.warn(
                "ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx " +
                    "${defaultXmxInMb}m. Restoring default value of $defaultXmx in $path"
            )

            editor.applyVmOption(defaultXmx)
        }
    }
}
