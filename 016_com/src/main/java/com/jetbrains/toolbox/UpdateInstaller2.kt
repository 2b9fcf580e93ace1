/*
 * Moves the application's installed files to a target directory and runs platform helpers.
 * setDestination copies installPath into a staging path beside the destination, deletes the old
 * destination, and renames the staging copy into place. It throws at the end if any of these steps
 * failed. runIfEnabled relocates first whenever installPath lies outside the resolved target
 * directory; otherwise it installs through the shared runner. All literal text comes from
 * strings8, which the companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W8

/**
 * When the environment variable is unset, installPath falls back to the data directory's absolute
 * path.
 */
class UpdateInstaller2(parser: ArgumentParser, location: File, private val installPath: String = System.getenv(strings8[50]) ?: AppPaths.getDataDir().absolutePath) : AbstractFileOperation(parser, location) {

    override fun setDestination(target: String) {
        // If the directory is missing, resolveRealPath returns the unresolved path; mkdir creates
        // it so the later call before copyFileAsUser can resolve it.
        val backupDir = resolveRealPath().also { it.mkdir() }

        val destination = when {
            target.isNotEmpty() -> {
                // poll while ElevatedRunner still reports the target, up to the deadline
                var deadline = 3000
                // Each pass sleeps one second but subtracts only 500, so starting from 3000 there
                // are at most six passes, about six seconds. The method then continues even if the
                // lock file remains.
                while (deadline > 0 && ElevatedRunner.hasMatchingLockFile(listOf(target))) {
                    Thread.sleep(1000)
                    deadline -= 500
                }
                target
            }

            else -> FileUtils.resolveChild(backupDir, AppPaths.getDataDir().name).absolutePath
        }

        W8.i.b(strings8[15] + destination)

        // result gates the copy, delete and rename so each runs only after every earlier step
        // succeeded, and only the first failure is logged.
        var result = true

        // Copying to this staging path first leaves the old destination intact until the copy has
        // finished.
        val deleted = destination + strings8[34]

        try {
            File(installPath).copyRecursively(File(deleted), overwrite = true)
        } catch (e: Throwable) {
            W8.i.d(strings8[5] + installPath + strings8[11] + deleted)
            result = false
        }

        val finish = File(destination)
        if (result && finish.exists()) {
            // File.delete removes only files or empty directories, so a non-empty destination
            // directory sets result to false and skips the rename.
            result = finish.delete()
            if (!result) {
                W8.i.d(strings8[47] + destination)
            }
        }
        if (result) {
            result = File(deleted).renameTo(finish)
            if (!result) {
                W8.i.d(strings8[45] + deleted + strings8[32] + destination)
            }
        }
        // This call and copyFileAsUser run whatever the outcome; a failure is raised only
        // afterwards.
        finish.setExecutable(true)

        copyFileAsUser(resolveRealPath(), result)

        if (!result) {
            ErrorUtils.throwAllWithMessage(strings8[22])
        }
    }

    override fun execute() {
        val bin = AppPaths.getBinDir()
        val stateFile = FileUtils.resolveChild(bin, strings8[13])

        // Resetting completion deletes the marker file under the toolbox directory before the bin
        // state file is removed.
        setCompleted(false)
        stateFile.delete()
    }

    override fun runIfEnabled(force: Boolean) {
        if (!settings.isDisabled()) {
            // This is a plain string-prefix test; on a mismatch the exception stops the run before
            // runner.install and the superclass run.
            if (!installPath.startsWith(resolveRealPath().absolutePath)) {
                W8.i.b(strings8[37])
                setDestination(settings.getTargetPath())
                throw ToolboxException(strings8[41])
            }
            runner.install()
            super.runIfEnabled(force)
        }
    }

    private fun resolveRealPath(): File {
        val environment = FileUtils.resolveChild(AppPaths.getAppDataDir(), strings8[25])
        return try {
            // toRealPath follows symbolic links and fails for a missing path, in which case the
            // unresolved child is returned.
            environment.toPath().toRealPath().toFile().also {
                W8.i.b(strings8[9] + it)
            }
        } catch (e: Throwable) {
            W8.i.b(strings8[36] + e.message)
            environment
        }
    }

    override fun setCompleted(completed: Boolean) {
        // When true, the directory is created if needed before the runner launches in it; when
        // false, one file two levels below the toolbox directory is deleted.
        if (completed) {
            val backupDir = FileUtils.resolveChild(AppPaths.getToolboxDir(), strings8[12])
            if (!backupDir.exists()) {
                backupDir.mkdir()
            }
            runner.launchWithEnvironment(backupDir, true)
        } else {
            FileUtils.resolveChild(FileUtils.resolveChild(AppPaths.getToolboxDir(), strings8[8]), strings8[54]).delete()
        }
    }

    override fun applyPath(value: String) {
        // The first executable receives value; only if it is absent does the second run, with
        // value's parent directory. If neither exists, nothing runs.
        val primary = AppPaths.findExecutable(strings8[46])
        if (primary != null) {
            ElevatedRunner.launchWithMode(primary, listOf(value), null, mode = RunMode.RunAsUser)
        } else {
            AppPaths.findExecutable(strings8[31])?.let {
                ElevatedRunner.launchWithMode(it, listOf(File(value).parent), null, mode = RunMode.RunAsUser)
            }
        }
    }

    override fun verifyPath(path: String) {
        // A path is accepted silently when the first pattern matches, or when the home environment
        // contains the marker and the second pattern matches. Any other path is logged and passed
        // to the superclass.
        if (AbstractFileOperation.pathMatches(strings8[30], path)) {
            return
        } else {
            if (PlatformInfo.getEnvHome().contains(strings8[40], ignoreCase = true)) {
                if (AbstractFileOperation.pathMatches(strings8[7], path)) {
                    return
                }
            }
        }
        W8.i.b(strings8[28] + path + strings8[38])

        super.verifyPath(path)
    }

    override fun getPath2(): String {
        AppPaths.findExecutable(strings8[18])?.let {
            // isFile already implies exists, so a directory at that location selects the fallback
            // string.
            if (it.isFile && it.exists()) {
                return strings8[27]
            }
        }
        return strings8[55]
    }

    override fun createTask(storage: Storage): ToolboxHost {
        return ToolboxHost(AppPaths.getBinDir().path, storage)
    }

    override fun prepare() {
        val env = System.getenv(strings8[56]) ?: ""

        // Matching order is prefix, then case-insensitive substring, then exact value; the first
        // match runs its helper and stops.
        if (env.startsWith(strings8[6])) {
            runner.runFirstFound(
                paths = listOf(strings8[19]),
                arguments = listOf(strings8[52])
            )
            return
        }

        if (env.contains(strings8[26], ignoreCase = true)) {
            runner.runFirstFound(
                paths = listOf(strings8[14], strings8[39]),
                arguments = listOf(strings8[48])
            )
            return
        }

        when (env) {
            strings8[17] -> {
                runner.runFirstFound(paths = listOf(strings8[51], strings8[0]), arguments = listOf(strings8[43]))
            }

            strings8[42] -> {
                runner.runFirstFound(paths = listOf(strings8[21]), arguments = listOf(strings8[48]))
            }

            strings8[33] -> {
                runner.runFirstFound(paths = listOf(strings8[57]))
            }

            else -> W8.i.c(strings8[53] + env)
        }
    }

    companion object {
        private fun splitChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()

            if (chars.size < 2 * 1) {
                // A one-character chunk has its character XORed with 7 before the main decoding.
                chars[0] = (7.toInt() xor chars[0].code).toChar()
            }
            return chars
        }

        private fun decodeString8(i: Int, chars: CharArray): String {
            for (i1 in chars.indices) {
                val c = chars[i1]
                // Each char is XORed with the blob key i and a position key that repeats every
                // seven chars; index 8 gives 8 % 7 = 1, which selects 20.
                val xi = when (i1 % 7) {
                    0 -> 98.toInt()
                    1 -> 20.toInt()
                    2 -> 80.toInt()
                    3 -> 95.toInt()
                    4 -> 84.toInt()
                    5 -> 112.toInt()
                    else -> 7.toInt()
                }

                chars[i1] = (i xor xi xor c.code).toChar()
            }
            return String(chars).intern()
        }

        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(58)
            var i = 0

            // each blob holds length-prefixed chunks; the first chunk's length is given separately
            for ((blob, firstLength, key) in listOf(Triple("", 9, 62), Triple("", 19, 61))) {
                var length = firstLength
                var p = 0
                while (true) {
                    strings[i++] = decodeString8(key, splitChars(blob.substring(p, p + length)))
                    p += length
                    if (p >= blob.length) {
                        break
                    }
                    // Every chunk after the first takes its length from the character just before
                    // it, and p skips that character. With a first length of 9, chars 0–8 form the
                    // first string and char 9 gives the next length.
                    length = blob[p].code
                    p++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * This table is built once when the companion initializes, and the constructor's default
         * for installPath already reads it.
         */
        private val strings8: Array<String> = buildStrings()

        val runner = EnvironmentInstaller()
    }
}
