/*
 * Installs, enables and tears down the toolbox from a source path, which defaults to an
 * environment variable or the update directory. execute copies the source beside the target
 * binary, deletes the old binary and renames the copy into its place. setEnabled runs that copy
 * first whenever the source lies outside the resolved cache target, and then throws. The install
 * steps share AppItem.state: when it is non-null, each one stops after its first successful
 * branch. All paths, commands and messages come from strings4, which the companion fills once when
 * the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU
import kotlin.h.vg
import org.tinylog.a.W7

/**
 * sourcePath is read once at construction, so a later change to the environment variable does not
 * affect an existing instance.
 */
class SourceInstaller(context: Context,app: File, private val sourcePath: String = System.getenv(strings4[55]) ?: AppPaths.updateDir.absolutePath) : BaseInstaller(context, app) {


   override fun cleanUp() {
        // The child file is resolved before applyState(false) runs and is deleted after it.
        val source = FileUtils.resolveChild(AppPaths.sharedDir,strings4[27])
        applyState(false)
        source.delete()
    }

    override fun setEnabled(value: Boolean) {
        if( !settings.isReadOnly()) {
            // Comparing against targetFile's absolutePath uses the real path when it resolves, so
            // a source reached through a symlink still counts as inside the target.
            if (!sourcePath.startsWith(targetFile.absolutePath)) {
                W7.i.b(strings4[34])
                execute(settings.currentBinaryPath())
                // Throwing after execute means neither install() nor super.setEnabled runs on this
                // call, so the flag stays unchanged.
                throw MessageException(strings4[46])
            }

            installer.install()
            super.setEnabled(value)
        }
    }

    override fun createTask(listener: Listener): ToolboxContext {
        return ToolboxContext(AppPaths.sharedDir.path,listener)
    }



    override val label: String
        get() {
            val binaryPath = AppPaths.findOnPath(strings4[19])
            // The first string is chosen only when the tool is found on the path and is an
            // existing regular file; otherwise the second is returned.
            return if (binaryPath != null && binaryPath.isFile && binaryPath.exists()) strings4[28] else strings4[1]
        }

    override fun applyPath(process: String) {
        val canAdd = AppItem.state
        // With non-null state, only the primary tool runs, on the full process path. With null
        // state, the fallback tool also runs, on the parent directory of that path. A tool that is
        // not found is skipped.
        AppPaths.findOnPath(strings4[37])?.let { primaryTool ->
            ProcessRunner.executeAsMode(primaryTool, sU.a(process), null, mode = ExecutionMode.RunAsUser)
            if(canAdd != null) {
                return
            }
        }
        AppPaths.findOnPath(strings4[38])?.let { fallbackTool ->
            ProcessRunner.executeAsMode(fallbackTool, sU.a( File(process).parent), null, mode = ExecutionMode.RunAsUser)
        }
    }

    override fun applyState(toolbox: Boolean) {
        val wasActive = AppItem.state
        // Enabling creates the settings subdirectory if needed and writes the config there. With
        // null state it then also deletes the actions file, and disabling always deletes it.
        if(toolbox) {
            val path = FileUtils.resolveChild(AppPaths.settingsDir,strings4[49])
            if(!path.exists()) {
                path.mkdir()
            }
            installer.writeConfig(path,true);
            if(wasActive != null) {
                return
            }
        }
        val tmp = AppPaths.settingsDir
        val actions = FileUtils.resolveChild(FileUtils.resolveChild(tmp,strings4[30]),strings4[6])
        actions.delete()
    }

    override fun checkAllowed(source: String) {
        if(validator.isAllowed(strings4[10],source)) {
            return
        }
        // The second allow check applies only when the home environment contains the marker,
        // compared case-insensitively. Anything rejected by both checks is logged and passed to
        // the base class.
        if(Settings2.getHomeEnv().contains(strings4[16],true)
                && validator.isAllowed(strings4[9],source)) {
            return
        }
        W7.i.b(strings4[15] + source + strings4[25])
        super.checkAllowed(source)
    }

    override fun prepare() {
        val hasCallback = AppItem.state
        // A missing variable becomes an empty string, so it matches only the when's else branch
        // and the warning at the end.
        val source = System.getenv(strings4[17]) ?: ""
        if(source.startsWith(strings4[24])) {
            installer.runWithFallback(sU.a(strings4[13]),sU.a(strings4[8]))
            if(hasCallback != null) {
                return
            }
        }

        if(source.contains(strings4[14],true)) {
            installer.runWithFallback(sU.b(arrayOf(strings4[47],strings4[52])),sU.a(strings4[20]))
            if (hasCallback != null) {
                return
            }
        }
        // runY and runX are chained fallbacks: runX runs one step, then runY unless state is
        // non-null. The third when case runs its own step, then runX, so it can run up to three
        // steps.
        fun runY(): Boolean {
            installer.runWithFallback(sU.a(strings4[22]), sU.a(strings4[20]))
            return hasCallback != null
        }
        fun runX() : Boolean {
            installer.runWithFallback(sU.a(strings4[57]))
            if(hasCallback != null) {
                return true
            }
            return runY()
        }
        val result = when (source) {
            strings4[43] -> runX()
            strings4[4] -> runY()
            strings4[29] -> {
                installer.runWithFallback(sU.b(arrayOf(strings4[7],strings4[53])), sU.a(strings4[21]))
                if (hasCallback != null) {
                    true
                } else {
                    runX()
                }
            }
            else -> false
        }
        if(result) {
            return
        }
        // The warning is reached only when no chain reported success, which always happens with
        // null state.
        W7.i.c(strings4[12] + source)
    }

    private val targetFile : File
        get() {
            val combined = FileUtils.resolveChild(AppPaths.cacheRoot, strings4[18])
            return try {
                // toRealPath follows symlinks and throws when the path does not exist, so a
                // missing directory falls back to the unresolved path.
                val fullPath = combined.toPath().toRealPath().toFile()
                W7.i.b(strings4[42] + fullPath)
                fullPath
            } catch(ex: Throwable) {
                W7.i.b(strings4[39] + ex.message)
                combined
            }
        }

    override fun execute(oldPath: String) {
        val isActive = AppItem.state
        val target = targetFile
        target.mkdir()
        val binaryPath = if (oldPath.length > 0) {
            // Each pass sleeps 1000 ms but takes only 500 off the budget, so the wait is capped at
            // six passes, about 6 s (3000, 2500 and on down to 0). With null state the loop runs
            // once and breaks after one sleep.
            var timeout = 3000
            while(timeout > 0
                    && (ProcessRunner.containsListedEntry(sU.a( oldPath))
                            || isActive == null)) {
                Thread.sleep(1000)
                timeout-=500
                if(isActive == null) {
                    break
                }
            }
            oldPath
        } else {
            FileUtils.resolveChild(target,AppPaths.updateDir.name).absolutePath
        }

        W7.i.b(strings4[3] + binaryPath)

        // The source is copied to a sibling of the binary first, so the old binary is deleted only
        // once a full copy exists.
        val backup = binaryPath + strings4[2]
        var ok = true
        try {
            vg.a(File(sourcePath),File(backup), true)
        } catch (ex: Throwable) {
            W7.i.d(strings4[50] + sourcePath + strings4[54] + backup)
            ok = false
        }
        val old = File(binaryPath)
        if(ok && old.exists()) {
            ok = old.delete()
            if (!ok) {
                W7.i.d(strings4[36] + binaryPath)
            }
        }

        if(ok) {
            ok = File(backup).renameTo(old)
            if (!ok) {
                W7.i.d(strings4[23] + backup + strings4[32] + binaryPath)
            }
        }
        // The binary is marked executable even after a failed step, and installFile receives the
        // overall result.
        old.setExecutable(true)
        installFile(targetFile, ok)
        if(!ok) {
            ErrorReporter.wrapError(strings4[31])
        }
    }

    companion object {
        private val installer: ToolboxInstaller2 =
            ToolboxInstaller2()
        private val strings4: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // The cast below depends on the two blocks together filling all 58 slots; the second
            // block starts at the index the first one returns.
            val decoded = arrayOfNulls<String>(58)
            val count = decodeBlock("", '"'.code, 88, decoded, 0)
            decodeBlock("", '*'.code, 80, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Entries follow each other, each one after the first prefixed by a char holding its length.
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                // Each entry is sliced out of the blob and unmasked with this block's key. The
                // loop ends once the offset reaches the blob's end, and the next free index is
                // returned.
                target[index++] = unmask(key, toChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return index
                }
                length = blob[offset].code
                offset++
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-character entries get one extra XOR with 0x2a before unmasking.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 72
                    1 -> 106
                    2 -> 38
                    3 -> 77
                    4 -> 71
                    5 -> 83
                    else -> 42
                }
                // Each char is XORed with the key combined with a salt that repeats every seven
                // positions, so the same char unmasks differently at different positions.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
