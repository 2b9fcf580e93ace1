/*
 * Repairs vmoptions content in place through a VmOptionsEditor. It adds the notification token and
 * port-file properties when they are missing, and drops IDE directory properties that point to
 * vanished paths under the temp directory. It also raises an -Xmx below the default back to the
 * default. Each method only changes the editor it is given.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.UUID

class VmOptionsValidator(
    private val fileSystem: FileSystem,
    private val portsDirectory: Path,
) {
    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        // Only missing values are generated, so an existing token and port file path survive later
        // runs.
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue = UUID.randomUUID().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }
        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            // The port file gets a random UUID name with a .port suffix inside portsDirectory;
            // only its path is set here.
            val toolboxPortFile = portsDirectory / "${UUID.randomUUID()}.port"
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile.toString())
        }
    }

    /**
     * Removes directory path properties (`idea.config.path`, `idea.system.path`,
     * `idea.plugins.path`, `idea.log.path`) that point to a non-existing location under [tempDir].
     */
    fun removeTempSystemOptions(editor: VmOptionsEditor, tempDir: Path = StandardPaths.okioTempDir) {
        val dropDirs = listOf(
            "idea.config.path",
            "idea.system.path",
            "idea.plugins.path",
            "idea.log.path"
        )
        dropDirs.forEach { dirToDrop ->
            val propValue = editor.getSystemProperty(dirToDrop) ?: return@forEach
            val path = propValue.value.toPath()
            // A property is removed only when its path is missing and also lies under tempDir; an
            // existing path, or a missing one outside tempDir, is kept.
            if (!fileSystem.exists(path)) {
                if (tempDir.contains(path)) {
                    Logger.debug("$propValue is under temp directory and doesn't exist, removing property")
                    editor.removeSystemProperty(dirToDrop)
                }
            }
        }
    }

    /**
     * Ensures that `-Xmx` value in [editor] isn't less than in [defaultEditor]:
     * - if can't parse `-Xmx` value, apply default one from [defaultEditor];
     * - if `-Xmx` in [editor] is less than default one, apply default value from [defaultEditor].
     */
    fun ensureXmxOption(
        defaultEditor: VmOptionsEditor,
        path: Path,
        editor: VmOptionsEditor,
    ) {
        val defaultXmx = defaultEditor.xmx
        val defaultXmxInMb = defaultXmx?.inMegaBytes()
        // Without a parsable default there is nothing to compare against, so the editor is left
        // unchanged.
        if (defaultXmx == null || defaultXmxInMb == null) {
            Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            return
        }
        val xmx = editor.xmx
        val xmxMb = xmx?.inMegaBytes()
        if (xmxMb == null) {
            Logger.warn(
                "ensureCorrectSettings: unable to parse xmx in $path, restoring default value of $defaultXmx"
            )
            editor.applyVmOption(defaultXmx)
            return
        }
        // For example, a default of 750m with a current value of 512m restores 750m, while a
        // current value of 2048m is kept because larger values pass.
        if (xmxMb < defaultXmxInMb) {
            Logger.warn(
                "ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. " +
                    "Restoring default value of $defaultXmx in $path"
            )
            editor.applyVmOption(defaultXmx)
            return
        }
    }
}
