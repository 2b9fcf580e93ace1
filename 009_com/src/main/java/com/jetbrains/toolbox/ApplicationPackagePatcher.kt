/*
 * Builds a patched application install by copying a base install into a fresh target directory,
 * letting activation handlers clean the copy, and then running each downloaded patch as an
 * external process. execute drives the steps in a fixed order: guard, clean, copy, cleanup
 * notification, then the patches in list order. For each patch, applyPatch fills the command's
 * placeholders with canonical paths, watches stdout and stderr through stop-word filters, and then
 * checks the listed file checksums. Every failure is reported through errorResult. The companion
 * caches whether a JRE could be found, keyed by application directory path and shared by all
 * instances.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AssertChecksum
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.logic.AssertChecksumItem
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.network.ApplicationPackageVerifier

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * Each patch is applied in turn to the same copied application directory, so the order of
 * downloadedPatches matters: each patch works on the output of the one before it.
 */
class ApplicationPackagePatcher(
    private val baseImage: LocalFeedItem,
    private val downloadedPatches: List<Pair<RemotePatchItem, File>>,
    private val targetDirectory: File,
    private val activationHandlers: ApplicationHandlers,
) {

    /**
     * Copies the base image into the target directory and applies the downloaded patches in order.
     */
    fun execute() {

        Logger.debug("Using $baseImage as base")

        val baseImagePath = File(baseImage.installDir)


        // Patching in place would delete the base install in the clean step below, before it could
        // be copied.
        if (baseImagePath == targetDirectory) {
            errorResult("Cannot patch into existing feed item!")
        }

        try {
            // The target is emptied first so that files left from an earlier attempt do not mix
            // with the fresh copy.
            targetDirectory.deleteRecursively()
        } catch (t: Throwable) {
            errorResult("Failed to clean: ${t.message}", t)
        }
        baseImagePath.copyRecursively(targetDirectory)

        // The app's position inside the install is kept in the copy. For example, installDir /a
        // with applicationDir /a/b/app gives "b/app", so appPath becomes <target>/b/app.
        val relativeAppPath = baseImage.applicationDir.toRelativeString(File(baseImage.installDir))
        Logger.debug("Relative app path $relativeAppPath")
        val appPath = File(targetDirectory, relativeAppPath)
        Logger.debug("Target app path $appPath")
        // This view points at the copied application directory, not the base one, so the cleanup
        // below changes only the copy.
        val baseVirtualItem = object : LiteLocalFeedItem {
            override val feedItem = baseImage.feedItem
            override val applicationDir get() = appPath

            override fun toString() =
                "LiteLocalFeedItem(patching $baseImage to $targetDirectory with $downloadedPatches)"
        }

        // Cleanup runs before any patch, so the patches see the cleaned tree.
        activationHandlers.notifyApplication {
            cleanupBaseImageBeforePatch(baseVirtualItem)
        }

        Logger.debug("Installing $downloadedPatches into $targetDirectory with appPath = $appPath")


        downloadedPatches.forEach { (patch, patchFile) ->
            applyPatch(appPath, patch, patchFile)
        }
    }

    private fun applyPatch(appPath: File, patch: RemotePatchItem, patchFile: File) {
        Logger.debug("Patching with $patch")
        if (!resolvePatch(patch)) {
            errorResult("Unsupported patch type: ${patch.type}")
        }
        // Java is resolved from the base image's own applicationDir, not from the copy being
        // patched.
        val pJavaPath = runCatching {
            resolveJavaPath(baseImage, baseImage.applicationDir)
        }.getOrElse { t ->
            errorResult("Java not found from $baseImage: ${t.message}", t)
        }

        val javaPathActual = pJavaPath

        val argz = mutableListOf<String>()
        val nativePatchFilePath = patchFile.canonicalPath
        val nativeInstallDirFilePath = appPath.canonicalPath
        val nativeJavaPath = javaPathActual.canonicalPath
        // Each command element has its placeholders replaced. For example, "%PATCH_FILE%" becomes
        // the patch file's canonical path.
        patch.command.forEach {
            argz += it.replace("%JAVA_PATH%", nativeJavaPath)
                .replace("%PATCH_FILE%", nativePatchFilePath)
                .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
        }

        if (argz.isEmpty()) {
            Logger.warn("Failed to read patch command form JSON")
            errorResult("Failed to read patch command form JSON")
        }

        // The first element is the program and the rest are its arguments. A name that is not an
        // existing file is looked up through StandardPaths, and a null lookup result throws
        // NullPointerException at the !! operator.
        val executableName = argz.first()
        var executable = File(executableName)
        argz.removeAt(0)
        if (!executable.isFile) {
            executable = StandardPaths.findExecutable(executableName)!!
        }

        // The filters only set this flag, and it is checked after the process has finished, so the
        // process runs to the end even when a stop word shows up early.
        var stopWordDetected = false

        runCatching {
            // The process runs with the executable's parent directory as its working directory.
            Processes.executeProcessAndWait(executable,
                argz,
                executable.parentFile,
                stopWordsFilter(patch, StopWordsStream.STDOUT) { stopWordDetected = true },
                stopWordsFilter(patch, StopWordsStream.STDERR) { stopWordDetected = true })
        }.getOrElse { t ->
            errorResult("Failed to apply $patch: ${t.message}", t)
        }
        Logger.debug("Patch $patch application process finished")
        stopWordDetected.let {
            if (it) {
                errorResult("Patch process failed with a stop word")
            }
        }
        // The checksums are checked only after the stop-word check.
        verifyPatchedFiles(patch, appPath)
    }

    private enum class StopWordsStream {
        STDOUT, STDERR
    }

    private fun assertStopWords(item: RemotePatchItem, stream: StopWordsStream): List<String> {
        // A missing asserts or stopwords section gives an empty list, which means no filtering.
        return item.asserts?.stopwords?.let {
            when (stream) {
                StopWordsStream.STDERR -> it.stderr
                StopWordsStream.STDOUT -> it.stdout
            }
        } ?: emptyList()
    }

    private fun stopWordsFilter(
        patch: RemotePatchItem,
        stream: StopWordsStream,
        stopWordDetected: () -> Unit
    ): (String) -> Unit {
        val stopWords = assertStopWords(patch, stream)
        if (stopWords.isEmpty()) {
            // With no stop words, no regex is built and output lines are ignored.
            return {}
        }
        // The words are joined as an alternation, so ["error","fatal"] becomes "(error)|(fatal)".
        // Each word is used as a regex pattern as it stands.
        var commonRegex = ""
        stopWords.forEach { word ->
            if (commonRegex.isNotEmpty()) {
                commonRegex += '|'
            }
            commonRegex += "($word)"
        }

        Logger.debug("Expression $stream $commonRegex")

        val expression = Regex(commonRegex, RegexOption.IGNORE_CASE)
        return {
            // contains matches anywhere in the line. Every matching line is logged, but the flag
            // only needs one hit.
            if (it.contains(expression)) {
                stopWordDetected()
                Logger.warn("Detected stopword in patcher process output: $it")
            }
        }
    }

    private fun assertFilesChecksums(item: RemotePatchItem): List<Pair<String, AssertChecksum>> {
        // Each relative file path is paired with its checksum assertion.
        return item.asserts?.checksums?.map { it.file to it } ?: emptyList()
    }

    private fun verifyPatchedFiles(patch: RemotePatchItem, appPath: File) {
        // Failures are collected rather than stopping at the first, so every bad file is logged
        // before the single error.
        var verifyError = false

        assertFilesChecksums(patch).forEach { changedFile ->
            val file = File(appPath, changedFile.first)
            // A missing file is flagged, but verify is still attempted on it.
            if (!file.isFile) {
                Logger.warn("File ${file.absolutePath} is not found")
                verifyError = true
            }
            runCatching {
                ApplicationPackageVerifier.verify(AssertChecksumItem(changedFile.second), file)
            }.getOrElse { t ->
                Logger.warn(t, "File ${file.absolutePath} checksum error ${t.message}")
                verifyError = true
            }
        }
        verifyError.let {
            if (it) {
                errorResult("Checksum verification failed. Patcher likely failed.")
            }
        }
    }

    companion object {
        /**
         * Checks whether a JRE can be resolved for the item; the result is cached per application directory.
         */
        @Suppress("unused")
        fun isValidBaseItem(item: LocalFeedItem): Boolean {
            // Both success and failure are cached and never refreshed for that path.
            if (appToJRECache.containsKey(item.applicationDir.path)) {
                return appToJRECache.getValue(item.applicationDir.path)
            } else {
                runCatching {
                    resolveJavaPath(item, item.applicationDir)
                }.let {
                    appToJRECache[item.applicationDir.path] = it.isSuccess
                    return it.isSuccess
                }
            }
        }

        @Suppress("unused")
        fun isValidPatchItem(item: RemotePatchItem): Boolean {
            return resolvePatch(item)
        }

        /**
         * A javaPath in the feed item is taken relative to appPath. When it is absent or empty,
         * the tree is searched for a java executable instead.
         */
        private fun resolveJavaPath(myBaseImage: LocalFeedItem, appPath: File): File {
            val javaPathRaw = myBaseImage.feedItem.intelliJPlatform?.javaPath

            val javaPathActual = when {
                javaPathRaw.isNullOrEmpty() -> findJava(appPath)
                    ?: errorResult("No JRE patch specified for feed item")
                else -> File(appPath, javaPathRaw)
            }

            val canonicalPath = javaPathActual.canonicalPath

            // The separator stops a sibling from passing the check. With appPath /x/app, a
            // resolved /x/app2/java does not start with "/x/app/", so it is rejected.
            if (!canonicalPath.startsWith(appPath.canonicalPath + StandardPaths.separator)) {
                errorResult("Patch failed. Resolved JRE path is outside application directory")
            }
            if (!javaPathActual.isFile) {
                errorResult("Patch failed. JRE not found")
            }
            return javaPathActual
        }

        private fun findJava(path: File): File? {
            val filename = if (OS.isWindows) "java.exe" else "java"
            // The first regular file with that exact name, in top-down walk order, is returned, or
            // null if there is none.
            return path.walkTopDown().firstOrNull { it.isFile && it.name == filename }
        }

        private fun resolvePatch(patch: RemotePatchItem): Boolean {
            // Only the IntelliJ patch format is accepted. Any other type is rejected before
            // anything runs.
            return patch.type == PatchFormat.IntelliJ
        }

        private val appToJRECache: MutableMap<String, Boolean> = mutableMapOf()
    }
}
