/*
 * Installs and wires up the application on Windows. In execute, the application's parent directory
 * is copied over a fixed folder under the cache root, and the other overrides handle the shortcut,
 * URI scheme, auto-start and external tools. installFile works through two sibling folders named
 * from the target path: under1 holds the fresh copy and under2 holds the previous content, so a
 * failed swap can return it. All messages and names come from the companion's decoded string
 * table.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sU
import org.tinylog.a.W7

class UpdateInstaller3(
    context: Context,
    item: File
) : BaseInstaller(context, item) {

    override fun execute(item: String) {
        // installFile throws rather than returning false when a step fails, so runCatching turns
        // any exception into a logged false result.
        val result = runCatching { installFile(getInstallDir()) }.getOrElse {
            W7.i.d(it, strings[3] + it.message)
            false
        }

        // finishInstall learns the outcome on success and failure alike, before the error is
        // raised.
        finishInstall(getInstallDir(), result)

        if (!result) throw ErrorReporter.wrapError(strings[9])
    }

    private fun getInstallDir(): File {
        return FileUtils.resolveChild(AppPaths.cacheRoot, strings[6])
    }

    override fun cleanUp() {
        WindowsShell.removeAppShortcut()
        applyState(false)
    }

    override fun setEnabled(enabled: Boolean) {
        // When settings report the feature as disabled, nothing is created or registered.
        if (settings.isDisabled()) return

        WindowsShell.createAppShortcut()
        WindowsShell.registerUriScheme(strings[10], Settings2.defaultDir)
        applyState(enabled)
    }

    override fun applyState(state: Boolean) {
        val item = AppItem.flags()
        // With state false only the unregister call runs, and cleanUp relies on this to remove
        // auto-start.
        if (state) {
            WindowsShell.registerAutoStart()
            if (item != null) return
        }
        WindowsShell.unregisterAutoStart()
    }

    override fun applyPath(path: String) {
        val appPath = AppPaths.findOnPath(strings[5])
        if (appPath == null) {
            W7.i.c(strings[17])
            return
        }
        // The path is made canonical before it is opened, and canonicalPath can throw IOException.
        val input = File(path).canonicalPath
        WindowsShell.openInExplorer(input)
    }

    override fun checkAllowed(text: String) {
        // If the external binary is found and started, nothing else happens; otherwise the call is
        // logged and the base behaviour runs.
        if (InstallerFactory.launch(strings[35], strings[0], strings[4] + text + "\"")) return
        W7.i.b(strings[1] + text + strings[7])
        super.checkAllowed(text)
    }

    override fun getLabel(): String {
        return strings[31]
    }

    override fun createTask(param: Listener): ActionTask {
        return SimpleActionTask(strings[20], param)
    }

    override fun prepare() {
        val appPath = AppPaths.findOnPath(strings[12])
        if (appPath == null) {
            W7.i.c(strings[13])
            return
        }
        // Runs the found tool as the user, with no working directory given.
        ProcessRunner.execute(appPath, sU.a(strings[41]), null, mode = RunMode.RunAsUser)
    }

    private fun installFile(target: File): Boolean {
        val item = AppItem.flags()
        val targetPath = target.absolutePath
        W7.i.b(strings[26] + AppPaths.getParentDir() + strings[23] + targetPath)

        val under1 = File(targetPath + strings[8])
        val under2 = File(targetPath + strings[33])

        // A leftover under2 folder from an earlier run is removed first, and a failure to remove
        // it aborts the install.
        if (under2.exists()) {
            W7.i.b(strings[36] + under2.absolutePath + strings[32])
            runCatching { FileUtils.deleteRecursively(under2) }.onFailure {
                throw ErrorReporter.wrapError(strings[18] + strings[30] + it.message, it)
            }
        }

        runCatching {
            // Creating and then deleting under2 makes any failure to create or remove that folder
            // abort the install before anything is copied.
            under2.mkdirs()
            FileUtils.deleteRecursively(under2)
        }.onFailure {
            throw ErrorReporter.wrapError(strings[28] + strings[38] + it.message, it)
        }

        if (under1.exists()) {
            W7.i.b(strings[39] + under1.absolutePath + strings[11])
            runCatching { FileUtils.deleteRecursively(under1) }.onFailure {
                throw ErrorReporter.wrapError(strings[28] + strings[38] + it.message, it)
            }
        }

        // The whole parent directory is copied into under1, which then holds the version to
        // install.
        runCatching { FileUtils.copyRecursively(AppPaths.getParentDir(), under1) }.onFailure {
            throw ErrorReporter.wrapError(strings[28] + strings[38] + it.message, it)
        }

        if (target.exists()) {
            // The target may still be locked for a moment, so the move is tried up to six times
            var moved = false
            var attempt = 0
            // Each failure waits 1 ms and counts an attempt. A failure goes round again only while
            // AppItem.flags() returned non-null, and a success breaks out at once.
            while (attempt <= 5) {
                try {
                    FileUtils.retrying(target, under2)
                    moved = true
                } catch (t: Throwable) {
                    Thread.sleep(1L)
                    attempt++
                    if (item != null) continue
                }
                break
            }
            if (!moved) {
                throw ErrorReporter.wrapError(strings[34] + target.absolutePath + strings[21] + under2.absolutePath + strings[24])
            }
        }

        // If placing under1 at the target fails, FileUtils.retrying is called to return under2 to
        // the target path before the error is thrown.
        runCatching { FileUtils.retrying(under1, target) }.onFailure {
            FileUtils.retrying(under2, target)
            throw ErrorReporter.wrapError(strings[14] + under1.absolutePath + strings[21] + target.absolutePath + strings[25])
        }

        // under2 is deleted only after under1 is in place, and any exception here reaches execute,
        // which reports it as false.
        FileUtils.deleteRecursively(under2)
        W7.i.b(strings[19] + target + strings[40])
        return true
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes two packed string tables, the first with seed 18 and the second with seed 109
            val decoded = arrayOfNulls<String>(42)
            var count = 0
            var packed = ""
            var length = "".length
            var chunkLength = 2
            var offset = -1
            var seed = 18
            var lastTable = false
            while (true) {
                offset++
                decoded[count++] = decode(seed, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastTable) break
                packed = ""
                length = "".length
                chunkLength = 20
                offset = -1
                seed = 109
                lastTable = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get the extra XOR with 0x24.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 75
                    2 -> 65
                    3 -> 2
                    4 -> 115
                    5 -> 8
                    else -> 36
                }
                // With seed 18, index 0 uses mask 64, so that char is XORed with 18 xor 64 = 82.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
