/*
 * Installs an application from a directory described by an InstalledApp manifest by picking a
 * launch strategy from the manifest's patch info and the platform, then starting an external
 * process. install is the single entry point the convenience methods feed into; it routes to
 * installToDirectory, installNamed or installFromDirectory, and each of these ends in
 * runInstaller. runInstaller either launches with a timeout when prompting or asks resolveRunMode,
 * which reads stored values through FileStorage, whether to run elevated. User-facing text comes
 * from a string table in the companion object, built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class AppInstaller(
    private val config: InstalledApp,
    private val resolver: FileStorage
) {
    /**
     * Runs the normal flow with no extra arguments from the caller.
     */
    fun installDefault() {
        install(emptyList())
    }

    fun installFromPath(path: String) {
        val file = File(path)
        // The existence check happens before any routing, so a missing path fails here with the
        // path in the exception message.
        if (!file.exists()) {
            throw Exception(strings[5] + path)
        }
        install(listOf(path))
    }

    fun installSingle(title: String) {
        install(listOf(title))
    }

    /**
     * The caller's tags are appended after the manifest's own patch tags in every route except the
     * installToDirectory case where tags is empty, which passes no tags at all.
     */
    fun install(
        tags: List<String>,
        prompt: Boolean = false,
        required: Boolean = false,
        env: Map<String, String> = mapOf()
    ) {
        W8.i.b(strings[30] + config.manifest + strings[3] + config.installPath + strings[4] + config.manifest.summary())
        // On macOS the directory route is tried first; any Throwable is logged and the code falls
        // through to the patch-based selection below.
        if (PlatformInfo.isMac) {
            try {
                installToDirectory(tags, prompt, required, env)
                return
            } catch (e: Throwable) {
                W8.i.b(strings[23] + config.installDir + strings[19] + e.message)
            }
        }
        val patch: PatchInfo = config.manifest.patchInfo()
        // A non-empty patch version takes priority over the patch name and is used as a file name
        // inside installPath.
        if (patch.version != "") {
            installNamed(patch.version, tags, prompt, env)
            return
        }
        if (patch.name == strings[7]) {
            return installToDirectory(tags, prompt, required, env)
        }
        if (patch.name == strings[20] || patch.name == strings[34]) {
            return installFromDirectory(tags, prompt, env)
        }
        // Reached only when no version is set and the name matches none of the known values.
        W8.i.d(strings[28] + patch.root)
        wrapped(strings[15] + patch.name + strings[18])
    }

    private fun resolveRunMode(): RunMode {
        // An explicit true channel forces elevation without consulting storage; false or null
        // falls through to the stored values.
        if (config.channel == true) {
            return RunMode.RunAsAdministrator
        }
        val values = resolver.load(config)
        if (values == null) {
            return RunMode.RunAsUser
        }
        // A missing entry, a missing key or an unreadable boolean all default to running as the
        // user, so elevation happens only on an explicit stored true.
        if (!Storage.reader.contains(values, strings[29])) {
            return RunMode.RunAsUser
        }
        val elevated = Storage.reader.readBoolean(values, strings[16])
        if (elevated == null) {
            W8.i.d(strings[12] + config.location.path())
            return RunMode.RunAsUser
        }
        return if (elevated == true) RunMode.RunAsAdministrator else RunMode.RunAsUser
    }

    private fun installToDirectory(
        tags: List<String>,
        prompt: Boolean,
        required: Boolean,
        env: Map<String, String>
    ) {
        if (!PlatformInfo.isMac) {
            wrapped(strings[11])
        }
        val dir = File(config.installPath)
        if (!dir.exists()) {
            wrapped(strings[17] + dir.canonicalPath)
        }
        val target: File
        // The root setting defaults to true, so unless the manifest turns it off the target is the
        // single file inside installPath; otherwise installPath itself is used when its path has
        // the expected suffix.
        if (getBoolean(config.manifest.patchInfo().root.value(strings[9]), true)) {
            target = FileUtils.findSingleFileIn(dir)
        } else if (dir.canonicalPath.endsWith(strings[22])) {
            target = dir
        } else {
            wrapped(strings[0] + dir.canonicalPath)
        }
        W8.i.a(strings[8] + target)
        // When required and an archive is found for installDir, that archive is run directly and
        // the launch below is skipped.
        if (required) {
            val app = ArchiveHolder.instance.findFor(config.installDir)
            if (app != null) {
                // Example: patch tags [a] and caller tags [b] give [a, b]; caller tags [] give [],
                // dropping the patch tags too.
                if (tags.isNotEmpty()) {
                    runInstaller(app, config.manifest.patchInfo().tags + tags, prompt, env)
                } else {
                    runInstaller(app, emptyList(), prompt, env)
                }
                return
            }
        }
        // The target path is passed as an argument to a fixed launcher; tags are added only after
        // a separator entry, patch tags first, then the caller's.
        val args = mutableListOf(strings[36], target.canonicalPath)
        if (tags.isNotEmpty()) {
            args.add(strings[26])
            args.addAll(config.manifest.patchInfo().tags)
            args.addAll(tags)
        }
        runInstaller(File(strings[10]), args, prompt, env)
    }

    private fun installNamed(name: String, tags: List<String>, prompt: Boolean, env: Map<String, String>) {
        val installPath: String = config.installPath
        // The version string is resolved inside installPath rather than used as a free path.
        val path: File = FileUtils.resolveInside(File(installPath), name)
        val config2: PatchInfo = config.manifest.patchInfo()
        val tags2: List<String> = config2.tags
        runInstaller(path, tags2 + tags, prompt, env)
    }

    private fun installFromDirectory(tags: List<String>, prompt: Boolean, env: Map<String, String>) {
        if (!PlatformInfo.isWindows) {
            wrapped(strings[31])
        }
        val dir: File = File(config.installPath)
        if (dir.exists()) {
            val installables: Array<File>? = dir.listFiles(FileNameFilter)
            // Exactly one matching file is required; zero or several matches go to the error
            // branch with their names joined into the message.
            if (installables != null && installables.size == 1) {
                val target: File = installables.single()
                W8.i.a(strings[21] + target)
                runInstaller(target, config.manifest.patchInfo().tags + tags, prompt, env)
            } else {
                // A null listing from listFiles leaves names null, and the concatenation below
                // puts the text null into the message.
                val names: String? = installables?.joinToString(strings[2])
                val msg: String = strings[33] + names
                W8.i.a(msg)
                wrapped(msg)
            }
        } else {
            wrapped(strings[13] + dir.canonicalPath)
        }
    }

    private fun runInstaller(exe: File, args: List<String>, prompt: Boolean, env: Map<String, String>) {
        val workDir = exe.parentFile
        // With prompt set, no run mode is looked up, so stored elevation settings are ignored.
        if (prompt) {
            ProcessHelper.launchWithTimeout(exe, args, workDir, env)
            return
        }
        // The run mode is looked up again on every launch, so changes to stored values take effect
        // at the next install.
        val mode: RunMode = resolveRunMode()
        ProcessHelper.launchWithMode(exe, args, workDir, env, mode)
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> =
            run {
                val result = arrayOfNulls<String>(37)
                var index = 0
                var packed = ""
                var length = "".length
                var count = '2'.code
                var pos = -1
                var key = 118
                var lastPart = false
                // Each pass takes count characters after pos, decodes and interns them into the
                // next slot, then reads the next count from the character at the new pos; when the
                // first segment is used up, the loop switches once to a second segment with its
                // own key and starting count.
                while (true) {
                    pos++
                    result[index++] = decodeString(
                        key,
                        charset256Key(packed.substring(pos, pos + count).toCharArray())
                    ).intern()
                    pos += count
                    if (pos < length) {
                        count = packed[pos].code
                        continue
                    }
                    if (lastPart) {
                        break
                    }
                    packed = ""
                    length = "".length
                    count = '\t'.code
                    pos = -1
                    key = 124
                    lastPart = true
                }
                @Suppress("UNCHECKED_CAST")
                result as Array<String>
            }

        private fun charset256Key(char: CharArray): CharArray {
            val k = char.size

            if (k < 2) {
                // Only single-character arrays get this extra XOR; longer arrays are returned
                // unchanged.
                char[0] = (char[0].code xor 0x5C).toChar()
            }

            return char
        }

        private fun decodeString(key: Int, char: CharArray): String {
            val n = char.size

            for (i in 0 until n) {
                // The mask cycles every 7 characters and is XORed with the key; for example, with
                // key 118 the character at index 8 uses mask 96, so it is XORed with 118 xor 96 =
                // 22.
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 96
                    2 -> 26
                    3 -> 116
                    4 -> 14
                    5 -> 94
                    else -> 92
                }
                char[i] = (char[i].code xor (key xor mask)).toChar()
            }

            return String(char)
        }
    }
}
