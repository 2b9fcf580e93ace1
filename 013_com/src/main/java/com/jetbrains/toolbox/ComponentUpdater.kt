/*
 * Reads a tool's current VM-option settings from its backup file and platform metadata, and brings
 * that file in line with a requested state. loadState gathers a memory-settings version, the
 * bundled options version and a verified path into one object. saveState compares that object and
 * the request: it either resets the store and returns, or persists the stored state and rewrites
 * the backup file for each value that differs, syncing after each rewrite. Every lookup key comes
 * from a string table decoded once when the companion is first used.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Compares the values of a tool's VM options file with its saved state and rewrites the file when they differ.
 *
 * @param store the persistent store.
 */
class ComponentUpdater(
    private val store: AbstractStateStore,
) : StateProvider {

    companion object {
        /**
         * Filled once at class initialisation and shared by every instance; members read entries
         * by fixed index.
         */
        private val strings: Array<String> = decodeStrings()

        /** Decodes the string table from its two length-prefixed blobs. */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(29)
            var count = 0
            var blob = ""
            // The first chunk length is fixed at 0x11; each later length is read from the char
            // just after the previous chunk, until the blob ends.
            var chunk = 0x11
            var pos = -1
            var key = 116
            while (true) {
                pos++
                result[count++] = decode(key, mask(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < blob.length) {
                    chunk = blob[pos].code
                    continue
                }
                // The second pass uses key 91 and a starting chunk of 3; reaching the end of the
                // blob with key 91 stops the loop.
                if (key == 91) break
                blob = ""
                chunk = 3
                pos = -1
                key = 91
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char chunk gets this extra XOR with 0x3d; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Salts repeat every seven chars; for index 8, 8 % 7 = 1 gives salt 89, XORed with
                // the key.
                val salt = when (index % 7) {
                    0 -> 73
                    1 -> 89
                    2 -> 28
                    3 -> 52
                    4 -> 35
                    5 -> 84
                    else -> 61
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning means equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[0]

    override fun loadState(zf: InstalledTool): Zga? {
        // Null comes back when there is no platform or its locale is empty, which makes saveState
        // stop early.
        val platform: ToolboxPaths = zf.metadata.platform ?: return null
        if (platform.locale.isEmpty()) return null

        val state = buildObject()
        state.Za(strings[2], inferMemorySettingsVersion(platform))
        val options = runCatching { bundledVmOptions(zf) }
            .getOrElse { resolveError(strings[6] + strings[26] + it.message, it) }
        state.Za(strings[18], options.version)
        val resolved = AppPaths2.resolveVerifiedPath(
            options.getProperty(strings[23]),
            options.getProperty(strings[17]),
        )
        // An unresolved path is stored as an empty string, so this key is never left unset.
        state.Za(strings[28], resolved ?: "")
        return state
    }

    override fun saveState(cli: Zga, zf: InstalledTool) {
        Logger.Zd(strings[14] + cli)
        // Failures in loadState go to resolveError, while a null result ends the save with no
        // changes.
        val pan = runCatching { loadState(zf) }
            .getOrElse { resolveError(strings[4] + strings[10] + it.message, it) } ?: return

        val restored = runCatching { store.loadState(zf) }
            .getOrElse { resolveError(strings[11] + strings[26] + it.message, it) } ?: buildObject()

        // Only an explicit true takes this branch; false or a missing flag falls through to the
        // normal save.
        if (AbstractStateStore.readBoolean(payload = cli, propertyName = strings[22]) == true) {
            runCatching { store.updateState(location = zf.location, resolver = HeaderWriter.instance) }.onFailure { ex ->
                Logger.Zc(ex, strings[21] + ex.message)
            }

            ComponentInstaller.cleaner.remove(key = zf)
            return
        }

        runCatching { store.saveState(tool = zf, state = restored) }
            .getOrElse { resolveError(strings[8] + strings[26] + it.message, it) }

        val backup: File = AppPaths2.getBackupFile(tool = zf)
        if (!backup.exists()) {
            resolveError(strings[1] + backup)
        }

        val measured = bundledVmOptions(tool = zf).version
        // The requested version has to be present; if it is missing, resolveError is called
        // instead.
        val declared: String =
            AbstractStateStore.readString(payload = cli, propertyName = strings[27]) ?: resolveError(strings[3])

        // For example, a file at version A with request B gets rewritten through NameApplier(B)
        // and then synced.
        if (measured != declared) {
            Logger.Zd(strings[24] + measured + strings[20] + declared)
            AppPaths2.updateVmOptions(backup, NameApplier(declared))
            AppFileManager.sync(
                cleaner = ComponentInstaller.cleaner,
                zf = zf,
            )
        }

        val bundled = AbstractStateStore.readString(payload = pan, propertyName = strings[15])
        val stored = AbstractStateStore.readString(payload = cli, propertyName = strings[28])

        // This second comparison runs after any version rewrite, so the file may be rewritten and
        // synced twice.
        if (bundled != stored) {
            Logger.Zd(strings[19] + bundled + strings[13] + stored)
            AppPaths2.updateVmOptions(backup, PathSettingsWriter(stored))
            AppFileManager.sync(
                cleaner = ComponentInstaller.cleaner,
                zf = zf,
            )
        }
    }

    /** Retrieves the version of the platform's VM options, with a fallback when none is found. */
    private fun inferMemorySettingsVersion(platformData: ToolboxPaths): String {
        val data = platformData.version
        val config = VmProperties.parse(fromStream = data).version
        // An unparsable version is logged and replaced by a fixed table entry.
        if (config == null) {
            Logger.Zc(strings[16] + data)
            return strings[7]
        }
        return config
    }

    /** Retrieves the bundled VM options. */
    private fun bundledVmOptions(tool: InstalledTool) = VmProperties.save(vmOptionsFile = AppPaths2.getBackupFile(tool = tool))
}
