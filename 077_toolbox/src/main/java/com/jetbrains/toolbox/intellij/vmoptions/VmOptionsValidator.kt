/*
 * Brings an IDE's VM options into the shape Toolbox needs, using a VmOptionsEditor to read, set
 * and remove entries. It fills in notification properties when they are absent, drops IDE path
 * properties that point at non-existent locations under the temp directory, and raises the heap
 * limit back to a default when it is lower. Each method changes only the editor it is given.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import java.util.UUID
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VmOptionsValidator(private val fileSystem: FileSystem, private val portsDirectory:Path) {

    /**
     * Checks that all necessary IDE startup properties required by Toolbox are configured
     */
    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        // Existing values are kept, so calling this again leaves the token and port file
        // unchanged; only a missing property gets a fresh random UUID.
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue = UUID.randomUUID().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }

        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            // The port file name comes from the editor's hashCode, resolved inside portsDirectory,
            // so the resulting path depends on how the editor implements hashCode.
            val toolboxPortFile = portsDirectory.resolve("${editor.hashCode()}.port")
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile.toString())
        }
    }

    /**
     * Removes system options that manually specified to tmp directory.
     */
    fun removeTempSystemOptions(editor: VmOptionsEditor, tempDir:Path = StandardPaths.okioTempDir) {
        // Both sides are compared as canonical paths, so symlinks and relative segments in either
        // the temp directory or the property value do not hide a match.
        val temporary = tempDir.toFile().canonicalPath
        val propertiesToDrop = listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path")
        for (propertyKey in propertiesToDrop) {
            val propValue = editor.getSystemProperty(propertyKey) ?: continue
            val fsPath = propValue.value.toPath()
            val canonicalPath = fsPath.toFile().canonicalPath
            // A property is dropped only when both conditions hold: a missing path outside temp,
            // or an existing path inside temp, is left in place.
            if (!fileSystem.exists(fsPath) && canonicalPath.startsWith(temporary)) {
                Logger.debug("$propValue=$canonicalPath is under temp directory and doesn't exist, removing property")
                editor.removeSystemProperty(propertyKey)
            }
        }
    }

    /**
     * Ensures memory of the IDE is at least the value of the default options
     */
    fun ensureXmxOption(defaultEditor: VmOptionsEditor, path: Path, editor: VmOptionsEditor) {
        val defaultXmx = defaultEditor.xmx
        val defaultXmxInMb = defaultXmx?.inMegaBytes()
        when {
            // If the default heap size cannot be read or converted to megabytes, the editor is
            // left untouched.
            defaultXmx == null || defaultXmxInMb == null -> {
                Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            }
            else -> {
                val currentXmxInMb = editor.xmx?.inMegaBytes()
                when {
                    currentXmxInMb == null -> {
                        Logger.warn("ensureCorrectSettings: unable to parse xmx in $path, restoring default value of $defaultXmx")
                        editor.applyVmOption(defaultXmx)
                    }
                    // This only ever raises the limit. With a default of 2048m, a current 750m is
                    // replaced by the default, while a current 4096m is kept.
                    currentXmxInMb < defaultXmxInMb -> {
                        Logger.warn("ensureCorrectSettings: current xmx ${currentXmxInMb}m is less than default xmx ${defaultXmxInMb}m. Restoring default value of $defaultXmx in $path")
                        editor.applyVmOption(defaultXmx)
                    }
                }
            }
        }
    }
}
