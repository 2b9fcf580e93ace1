/*
 * Hooks into an installation's lifecycle to keep a per-installation data file
 * (InstallFiles.tempFile) in place and to stage it for a run. On start or update, restore fills a
 * missing data file in this order: copy from the previous installation, then from a same-channel
 * installation, then from the build's version path, and finally fall back to
 * cleaner.writeSettings. prepare and process copy the data file into a working directory as a
 * backup, point overrides at that copy, and then rewrite the options stored in it. onStop removes
 * the backup file and the data file. The string table and the cleaner live in the companion
 * object, so all instances share them.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class PluginInstaller(private val context: ActionRunner, private val settings: AppConfig) : AbstractPluginHooks() {

    override fun getDisplayName(): String {
        return strings[71]
    }

    override fun onStart(i: Installation) {
        // restore runs before cleaner.copyFromPrevious, so the data file has already been restored
        // or seeded when the cleaner sees it.
        restore(i, null)
        cleaner.copyFromPrevious(i, null)
    }

    override fun onUpdate(i: Installation, previous: Installation) {
        restore(i, previous)
        cleaner.copyFromPrevious(i, previous)
    }

    override fun onStop(i: Installation) {
        deleteDirectory(i)
        deleteArchive(i)
    }

    override fun onUninstall(i: Installation) {
    }

    override fun onCancel(i: Installation) {
        // onCancel is the only hook here that passes the extra true flag to applySettings.
        cleaner.applySettings(i, true)
    }

    override fun prepare(s: InstallSource, i: Installation, cfg: ToolboxSettings, dir: File): ToolboxSettings {
        // pathParams is read before any overrides are added. It decides whether the options are
        // rewritten, even though the staging below runs either way.
        val pathParams = cfg.getPathParams()
        // If an override already names the data file, that path is used as-is and cfg is returned
        // unchanged by this step.
        val prep = if (cfg.getOverrides().containsKey(InstallFiles.getName())) {
            cfg to File(cfg.getOverrides().getValue(InstallFiles.getName()))
        } else {
            val backup = resolveChild(dir, i.getDisplayName() + strings[56])
            val data = InstallFiles.tempFile(i)
            if (data.exists()) {
                // copyTo is called without overwrite, so a backup already at this path in dir
                // makes the call throw.
                data.copyTo(backup)
            }

            // When the path params define a path key, that key is also pointed at the backup,
            // alongside the InstallFiles key added next.
            val raw = cfg
                .getPathParams()
                ?.getPathKey()
                ?.let { cfg.withOverrides(it to backup.absolutePath) }
                ?: cfg
            raw.withOverrides(InstallFiles.getName() to backup.absolutePath) to backup
        }
        val getDataDir = prep.second

        return if (pathParams != null) {
            val contents = OptionsFile.load(getDataDir)
            for (key in pathParams.getFiles()) {
                // Because getTargetPath relies on it as its only return, wrapError never returns
                // normally, so a key that resolves nowhere aborts prepare.
                val source = resolveFile(i, contents, key)
                    ?: wrapError(strings[44] + key + strings[45] + i.getInstallPath())
                if (!source.exists()) {
                    wrapError(
                        strings[20] + source + strings[70]
                    )
                }

                W7.i.a(cfg.getName() + strings[29] + source + strings[3] + dir)
                val output = resolveChild(dir, key)
                // Each listed file is copied into dir under its key name, and the option is
                // repointed at the copy rather than the original.
                copyFile(source, output)
                contents.setOption(key, OptionValue.fromFile(output))
            }
            for (key in pathParams.getDirectories()) {
                val output = resolveChild(dir, key)
                output.mkdirs()
                contents.setOption(key, OptionValue.fromFile(output))
            }

            // Whether or not the directory exists, the option named by strings[22] always points
            // at a child of dir.
            contents.setOption(strings[22], OptionValue.fromFile(resolveChild(dir, strings[22])))
            val override = pathParams.getContent() as CharSequence
            if (override.isNotEmpty()) {
                // Extra content is parsed and merged last, after the file and directory options
                // have been set.
                contents.merge(OptionsFile.parse(pathParams.getContent()))
            }

            // The edited options are written back to the backup copy, not to the installation's
            // own data file.
            contents.saveTo(getDataDir)
            return prep.first
        } else {
            prep.first
        }
    }

    override fun process(s: InstallSource, i: Installation, cfg: ToolboxSettings, pp: PathMappings, dir: File): PathMappings {
        // Nothing is staged when the home text is empty, and pp is returned untouched.
        val updatedPathParams = if (pp.getHome().length > 0) {
            val prep = if (pp.getOverrides().containsKey(InstallFiles.getName())) {
                pp to File(pp.getOverrides().getValue(InstallFiles.getName()))
            } else {
                val backup = resolveChild(dir, i.getDisplayName() + strings[53])
                val data = InstallFiles.tempFile(i)
                if (data.exists()) {
                    data.copyTo(backup)
                }

                // The path key comes from cfg's path params, but it is added to pp's overrides.
                val raw = cfg
                    .getPathParams()
                    ?.getPathKey()
                    ?.let { pp.withOverrides(it to backup.absolutePath) }
                    ?: pp

                raw.withOverrides(InstallFiles.getName() to backup.absolutePath) to backup
            }

            val updatedParams = prep.first
            val getDataDir = prep.second
            val contents = OptionsFile.load(getDataDir)
            // The home text is parsed as options and merged into the staged data file.
            contents.merge(OptionsFile.parse(pp.getHome()))
            contents.saveTo(getDataDir)
            updatedParams
        } else {
            pp
        }

        return updatedPathParams
    }

    override fun cleanup(t: InstallSource, i: Installation, cfg: ToolboxSettings, dir: File) {
        // The file read here sits two levels under dir. Each of its lines is trimmed and passed to
        // W7.i.a with cfg's name in front.
        val target = resolveChild(resolveChild(dir, strings[35]), strings[32])
        W7.i.b(target.name + strings[28])
        if (target.exists()) {
            val name = cfg.getName()
            target.readLines()
                .forEach { entry -> W7.i.a(name + strings[13] + entry.trim()) }
        }

        W7.i.b(target.name + strings[52])
    }

    /**
     * Only installations whose source has a build are handled. The early returns inside try still
     * run the finally block, so applySettings runs whenever a data file exists afterwards,
     * whichever branch produced it.
     */
    fun restore(i: Installation, previous: Installation?) {
        val ins = i.getSource().getBuild()
        if (ins != null) {
            // copyFiles and prepareDirectory run before the data file is checked, so they run even
            // when the data file is already present.
            copyFiles(i.getInstallPath())
            prepareDirectory(i)

            val data = InstallFiles.tempFile(i)
            try {
                if (!data.exists()) {
                    if (previous != null && InstallFiles.tempFile(previous).exists()) {
                        migrate(previous, i)
                        return
                    }

                    // Candidates come from findSimilar in the order the channel gives. The first
                    // one that has a data file wins.
                    for (mi in findSimilar(i)) {
                        if (InstallFiles.tempFile(mi).exists()) {
                            migrate(mi, i)
                            return
                        }
                    }

                    getTargetPath(i)?.let {
                        if (File(it).exists()) {
                            restoreFrom(it, i)
                            return
                        }
                    }

                    cleaner.writeSettings(i)
                    return
                }

                W7.i.a(strings[54] + data)
            } finally {
                if (data.exists()) {
                    cleaner.applySettings(i)
                }
            }
        }
    }

    /**
     * An empty version string yields null. A missing build goes to wrapError, which does not
     * return.
     */
    private fun getTargetPath(i: Installation): String? {
        val ver = i.getSource().getBuild()
        if (ver != null) {
            val dir = ver.getVersion()
            return if (dir.isEmpty()) null else normalizePath(dir)
        } else {
            wrapError(strings[51])
        }
    }

    private fun findSimilar(i: Installation): List<Installation> {
        // Same-channel installations are kept, except those sharing this installation's install
        // path, which leaves out this installation itself.
        val similar = settings.getInstallations()
            .filter { it.getChannelInfo() == i.getChannelInfo() }
            .filterNot { it.isSameInstallPath(i) }
        return context.forChannel(i.getChannelInfo()).order(similar)
    }

    /**
     * Only acts on Windows. Each matching file in the subdirectory is moved to the same name
     * without its last extension, for example "x.tmp" becomes "x".
     */
    private fun copyFiles(installPath: String) {
        if (PlatformInfo.isWindows()) {
            val buildBin = File(installPath, strings[58])
            for (file in buildBin.listFiles(AppFileFilter) ?: arrayOf()) {
                val target = File(buildBin, file.nameWithoutExtension)
                W7.i.c(strings[15] + file + strings[6] + target)
                try {
                    moveFile(file, target)
                } catch (t: Throwable) {
                    W7.i.d(t, strings[49] + file + strings[61] + target)
                }
            }
        }
    }

    /**
     * restore calls this only when the target data file is missing, which the copyTo below needs
     * because it does not overwrite.
     */
    fun migrate(from: Installation, to: Installation) {
        val t = InstallFiles.tempFile(to)
        val s = InstallFiles.tempFile(from)
        val name = s.readText(PlatformInfo.getDefaultCharset())

        val target = to.getSource().getBuild()
        val source = from.getSource().getBuild()

        if (target == null) {
            W7.i.c(strings[33])
            return
        }

        if (source == null) {
            W7.i.c(strings[2])
            return
        }

        if (!s.exists()) {
            W7.i.c(strings[57] + s)
            return
        }

        try {
            s.copyTo(t)
            W7.i.b(strings[34] + s + strings[38] + t)
        } catch (e: Throwable) {
            W7.i.d(e, strings[7] + s + strings[65] + t + strings[27])
            cleaner.writeSettings(to)
            return
        }

        val fromName = source.getLabel()
        val targetName = target.getLabel()
        // The directory lookup runs only when the two builds' labels differ. With equal labels,
        // the copied file is left as it is.
        if (fromName != targetName) {
            W7.i.b(strings[31] + t)
            W7.i.b(strings[30] + name + strings[10])
            W7.i.b(strings[42] + fromName + strings[64])
            W7.i.b(strings[69] + targetName + strings[64])
            try {
                cleaner.findExistingDirectory(t, fromName, targetName)
            } catch (e: Throwable) {
                W7.i.d(
                    e,
                    strings[47] + t + strings[4] + fromName + strings[12] + targetName + strings[14] + e.message
                )
                cleaner.writeSettings(to)
            }

            val backup = strings[18]
            try {
                // The copied file is read again to check it. A read failure goes to wrapError,
                // which does not return.
                t.readText(PlatformInfo.getDefaultCharset())
            } catch (e: Throwable) {
                wrapError(backup + strings[68] + e.message, e)
            }
        }
    }

    fun restoreFrom(dir: String, i: Installation) {
        val data = InstallFiles.tempFile(i)
        // The existing data file is deleted first so that the copyTo below, which does not
        // overwrite, does not fail on it.
        data.delete()

        W7.i.b(strings[24] + dir + strings[23] + data)
        try {
            File(dir).copyTo(data)
        } catch (t: Throwable) {
            W7.i.d(t, strings[37] + dir + strings[23] + data + strings[46] + t.message + strings[9])
            // If the copy fails, writeSettings runs instead, so restore's finally block still sees
            // a file if writeSettings creates one.
            cleaner.writeSettings(i)
        }
    }

    fun prepareDirectory(i: Installation) {
        getTargetPath(i)?.let {
            val directory = File(it)
            if (!directory.exists()) {
                return
            }

            // The marker file sits next to the target directory, in its parent. If the marker
            // exists, the removal below has already been attempted and is skipped.
            val bl = resolveChild(directory.parentFile, strings[59])
            if (bl.exists()) {
                W7.i.a(strings[17] + bl + strings[1])
                return
            }

            val message = strings[0]
            try {
                // The marker is written before RemoveAllAction runs, so a removal that fails is
                // not retried on later calls.
                bl.writeText("")
            } catch (t: Throwable) {
                W7.i.d(t, message + t.message)
            }

            val path = strings[39] + it + strings[50]
            try {
                // Failures of the marker write and of this action are caught separately, so
                // neither one stops the other.
                InstallFiles.useFile(directory, RemoveAllAction)
            } catch (t: Throwable) {
                W7.i.d(t, path + t.message)
            }
        }
    }

    fun deleteArchive(i: Installation) {
        val data = InstallFiles.tempFile(i)
        // Only a regular file is deleted. A directory at that path is left alone.
        if (data.isFile()) {
            data.delete()
        }
    }

    fun deleteDirectory(i: Installation) {
        val data = InstallFiles.getBackupFile(i)
        if (data.exists()) {
            // deleteRecursively removes the backup path whether it is a file or a directory tree.
            data.deleteRecursively()
        }
    }

    fun resolveFile(i: Installation, options: OptionsFile, s: String): File? {
        // A stored option wins and is returned without an existence check. Only the build's
        // fallback file must exist.
        val pathForOption = options.getOption(s)
        if (pathForOption != null) {
            return File(pathForOption)
        }

        val version = i.getSource().getBuild()
        if (version != null) {
            val file = version.resolveFile(s)
            val ok = file?.exists() ?: false
            if (ok) {
                return file
            }
        }

        return null
    }

    companion object {
        /**
         * The string table is built once, when the companion is initialized, and is read by index
         * throughout the class.
         */
        private val strings: Array<String> = loadStrings()
        private val cleaner = ToolSettingsMerger()

        // Unpacks the encoded string table in chunks, each prefixed by its length.
        private fun loadStrings(): Array<String> {
            // The table has 72 slots. Each decoded chunk fills the next slot, so count must not
            // pass 72.
            val table = arrayOfNulls<String>(72)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '4'.code
            var pos = -1
            outer@ while (true) {
                var key = 108
                pos++
                var part = data.substring(pos, pos + chunk)
                // A phase of -1 marks the first pass with key 108. After the data is reset, the
                // loop switches to key 103 and phase 0, where reaching the end of data ends the
                // outer loop.
                var phase = -1
                while (true) {
                    val decoded = decode(key, unmask(part))
                    if (phase == 0) {
                        table[count++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        pos += chunk
                        if (pos < length) {
                            chunk = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunk = '\u000e'.code
                        pos = -1
                    }
                    key = 103
                    pos++
                    part = data.substring(pos, pos + chunk)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a single-character string gets the extra XOR with 0x52. Longer strings pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters. For example, index 8 gives 8 % 7 = 1, so
                // the mask is 72, and the character is XORed with key xor 72.
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 72
                    2 -> 25
                    3 -> 25
                    4 -> 78
                    5 -> 78
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // The result is interned, so equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
