/*
 * Brings an install directory up to date for one item. run() calls execute() and, unless the
 * result is FAILED, records the descriptor as JSON in stateFile. execute() skips work when the
 * state file shows the same product and build, or the same product with no patches. Otherwise it
 * clears installDir and tries applyPatchList; on any outcome other than SUCCEEDED it clears the
 * directory again and falls back to downloadAndExtract. Both paths fetch files through
 * downloadItem, remove their temporary directories in finally blocks, and take log and error texts
 * from the messages table built in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.TokenFetcher
import com.jetbrains.toolbox.serialization.Artifact
import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.RawItem
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Installs an item described by `descriptor`.
 *
 * Patches are applied when available, otherwise the item is downloaded and installed.
 *
 * The downloaded artifact is an archive which will be extracted to `installDir`.
 *
 */
class UpdateInstaller2(private val descriptor: RawItem,
                       private val patches: PatchSet?,
                       private val installDir: File,
                       private val stateFile: File,
                       private val progress: ProgressReporter,
                       private val settings: SettingsManager,
                       private val config: AuthManager2,
                       private val listeners: List<ItemStageHandler>) {

	/**
	 * Any result that is not FAILED rewrites the state file, including ALREADY_HERE, so a failed
	 * install leaves the previous record untouched.
	 */
	suspend fun run(): UpdateInfo {
		val result: UpdateInfo = execute()
        if (result.status == ResultCode.FAILED) {
            return result
        }
        try {
            stateFile.writeText(ToolboxSettings.json.encodeToString(RawItem.serializer(), descriptor))
        } catch (e: Throwable) {
            // A failed state write keeps the status and link from execute but builds a new message
            // and passes false as the last argument.
            return UpdateInfo(result.status, "${messages[3]}${stateFile}${messages[22]}${e.message}", result.link, false)
        }
        Logger.info("${messages[18]}${descriptor.kind} ${descriptor.build}${messages[53]}${installDir}.")
        return result
    }

	suspend fun execute(): UpdateInfo {

        if (stateFile.exists()) {
            // An unreadable or invalid state file decodes to null, which counts as no current
            // install, so the update goes ahead.
            val current = try {
                JsonCodec.json.decodeFromString<RawItem>(RawItem.serializer(), stateFile.readText())
            }
            catch (e: Throwable) {
                Logger.c(e, "${messages[64]}${stateFile}")
                null
            }

            if (current != null && current.isSameProduct(descriptor)) {

                // A different build of the same product with a null or empty patch set also
                // returns ALREADY_HERE without downloading. Only a different build with at least
                // one patch falls through to the update below.
                if (FileWriter2.isSameBuild(current, descriptor)) {
                    Logger.info(messages[6])
                    return UpdateInfo(ResultCode.ALREADY_HERE)
                }
                else if (patches == null || patches.items.isEmpty()) {
                    Logger.b(messages[51])
                    return UpdateInfo(ResultCode.ALREADY_HERE)
                }
                   else
                    Logger.c("${messages[35]}${installDir}")
            }
        }

        // opt repair the directory and apply the updates
        try {
            // A failure while clearing the directory returns FAILED with no link, before anything
            // is downloaded.
            prepareDirectory()
        } catch (e: Throwable) {
            Logger.b("${messages[48]}${e.message}")
            return UpdateInfo(ResultCode.FAILED, "${messages[38]}${e.message}")
        }

        // A null patch set yields NO_PATCHES. A returned FAILED_DOWNLOAD or FAILED leads to the
        // full-download fallback. An exception escaping applyPatchList, such as the cancellation
        // check or temp directory creation, returns FAILED at once with no fallback.
        val link = if (patches == null) ItemLink.NO_PATCHES else try {
            applyPatchList(patches)
        } catch (e: Throwable) {
            Logger.c("${messages[65]}${e.message} ${patches}")
            return UpdateInfo(ResultCode.FAILED, e.message?:messages[66], ItemLink.FAILED_DOWNLOAD)

        }

        if (patches != null) {
            // if we were able to apply the patch then we are done
            if (link == ItemLink.SUCCEEDED) {
                return UpdateInfo(ResultCode.SUCCEEDED, "", link)
            }


            // The log line names which of the two non-success links, FAILED_DOWNLOAD or FAILED,
            // led to the fallback.
            Logger.c("${messages[32]}${if (link == ItemLink.FAILED_DOWNLOAD) messages[4] else messages[30]}${messages[54]}")

            // clean up the directory again before the full download
            try {
                // Clearing again removes whatever a partial patch application left before the
                // archive is extracted.
                prepareDirectory()
            } catch (e: Throwable) {
                Logger.b("${messages[38]}${e.message}")
                return UpdateInfo(ResultCode.FAILED, "${messages[38]}${e.message}")
            }
        }

        // fall back to download and extract
        return try {
            // The returned link records the patch outcome (NO_PATCHES, FAILED_DOWNLOAD or FAILED),
            // even when the full download succeeds.
            downloadAndExtract()
            UpdateInfo(ResultCode.SUCCEEDED, "", link)
        }
        catch (e: Throwable) {
            UpdateInfo(ResultCode.FAILED, e.message?: messages[69], link)
        }
    }

    /**
     * Download the item archive and use PackageInstaller to install the artifact into `installDir`
     */
    suspend fun downloadAndExtract() {
        // The downloaded archive lives in its own temp directory, which the finally block deletes
        // whether installation succeeds or throws.
        val dir = Files.createTempDirectory(messages[15]).toFile()
        try {
            val downloadedFile = File(dir, messages[49])
            var message = i18n.tr(messages[29], descriptor.displayName, descriptor.displayVersion)
            var longDescription = i18n.tr(messages[46])
            // Download progress is sized by descriptor.size. The later install phase switches to
            // indeterminate mode with a total of 1.
            progress.start(
                ProgressMode.NORMAL,  descriptor.size,
                ConfigValue(message, longDescription)
            )
            try {
                downloadItem(
                    session = HttpFetcher(settings),
                    downloadableItem = descriptor,
                    downloadedFile = downloadedFile,
                    myProgress = progress
                )
            } catch (t: Throwable) {
                Logger.c(t, "${messages[45]}${t.message}")
                // The original throwable is passed as the cause, and execute converts it into a
                // FAILED result.
                ErrorReporter.throwWithCause("${messages[36]}${t.message}", t)
            }
            // The item kind is compared with a table entry to choose which message pair is shown
            // while installing.
            if (descriptor.kind == messages[1]) {
                message = i18n.tr(messages[71], descriptor.displayName, descriptor.displayVersion)
                longDescription = i18n.tr(messages[24])
            } else {
                message = i18n.tr(messages[19], descriptor.displayName, descriptor.displayVersion)
                longDescription = i18n.tr(messages[25])
            }
            progress.start(
                ProgressMode.INDETERMINATE,  1L,
                ConfigValue( message , longDescription), false
            )
            try {
                PackageInstaller(descriptor, downloadedFile, installDir).install()
            } catch (t: Throwable) {
                Logger.c(t, "${messages[41]}${t.message}")
                ErrorReporter.throwWithCause("${messages[10]}${t.message}", t)
            }
        }
        finally {
            // delete downloaded file for any reason
            dir.deleteRecursively()
        }
        Logger.info("${messages[27]}${descriptor.kind} ${descriptor.build}${messages[44]}${installDir}.")
    }

    /**
     * Downloads each patch in list order into a numbered temp file, then hands all of them to
     * PatchApplier2. It returns FAILED_DOWNLOAD on the first download that throws, FAILED if
     * application throws, and SUCCEEDED otherwise. The temp directory is always deleted
     * afterwards.
     */
    internal suspend fun applyPatchList(patches: PatchSet): ItemLink {

        val fetcher = HttpFetcher(settings)
        // Example: patch sizes 10 and 25 give a progress total of 35; an empty set gives 0 and
        // goes straight to applying.
        val combinedPatchSize = patches.items.fold(0L) { acc, i -> acc + i.size}
        val patchesTempDir = Files.createTempDirectory(messages[33]).toFile()
        try {
            val longDescription = i18n.tr(messages[62])
            progress.start(
                    ProgressMode.NORMAL, combinedPatchSize,
                    ConfigValue(i18n.tr(messages[16], descriptor.displayName, descriptor.displayVersion), longDescription)
                )

            val downloadedPatches = mutableListOf<Pair<BuildPatch, File>>()
            patches.items.forEach {
                // The file suffix is one more than the number already downloaded, so the second
                // patch gets suffix 2.
                val destination = File(patchesTempDir, "${messages[12]}${downloadedPatches.size+1}")
                // Cancellation is checked before each download. The raised error is outside the
                // try below, so it leaves this method and makes execute return FAILED without a
                // fallback.
                if (progress.isCancelled()) {
                    ErrorReporter.throwWithCause(messages[52])
                }
                Logger.a("${messages[34]}${it}")
                try {
                    downloadItem(fetcher, it, destination, progress)
                }
                catch (t: Throwable) {
                    Logger.c(t, "${messages[72]}${it}${messages[7]}${t.message}")
                    return ItemLink.FAILED_DOWNLOAD
                }

                // Pairs are appended in download order, which is the order PatchApplier2 receives
                // them.
                downloadedPatches += it to destination
            }
            Logger.info(messages[59])
            progress.start(
                ProgressMode.INDETERMINATE,  1L,
                ConfigValue(i18n.tr(messages[23], descriptor.displayName, descriptor.displayVersion),
                    i18n.tr(messages[17])), false
            )


            //download succeed and it is time to do the hard part
            try {
                PatchApplier2(patches.header, downloadedPatches, installDir, listeners)
                    .applyPatches()

                return ItemLink.SUCCEEDED
            } catch (error: Throwable) {
                Logger.error(error, "${messages[58]}${error.message}")
                return ItemLink.FAILED
            }
        }
        finally {
            // delete downloaded files for any reason
            patchesTempDir.deleteRecursively()
        }
    }

    /**
     * Deletes installDir completely and recreates it empty. A delete error is rethrown with its
     * cause. The exists check after mkdirs catches a directory that could not be created.
     */
    private fun prepareDirectory() {
        val dir = installDir
        try {
           FileUtils.deleteFile(dir)
        } catch(t: Throwable) {
            Logger.b(t,"${messages[21]}${dir} ${t.message}")
            ErrorReporter.throwWithCause("${messages[56]}${dir}", t)
        }

        dir.mkdirs()
        if (!dir.exists()) {
            Logger.info("${messages[61]}${dir}")
            ErrorReporter.throwWithCause("${messages[5]}${dir}")
        }
    }

    /**
     * Open the `downloadableItem` and write the file to `downloadedFile`.
     */
    internal suspend fun downloadItem(session: HttpFetcher, downloadableItem: Artifact, downloadedFile: File, myProgress: ProgressReporter) {
        // An access token is fetched on every call, so each patch and the full archive each get
        // their own token lookup.
        val downloadUrl = downloadableItem.url
        Logger.info("${messages[9]}${downloadableItem}")
        val authToken = TokenFetcher.fetchAccessToken(downloadableItem, session, config, settings)
        val download = session.download(downloadUrl, downloadedFile, downloadableItem.size, myProgress, authToken)
        // On any result other than DownloadSuccess, cancellation takes priority. Otherwise a
        // DownloadError supplies its own message, and any other result uses a generic table entry.
        if (download !is DownloadSuccess) {
            if (myProgress.isCancelled()) {
                ErrorReporter.throwWithCause(messages[14])
            }

            ErrorReporter.throwWithCause(if (download is DownloadError) download.message else messages[55])
        }
        try {
            // The downloaded file is checked against the artifact description, and a mismatch is
            // rethrown with its cause.
            FileWriter2.verify(downloadableItem, downloadedFile)

        } catch (t: Throwable) {
           ErrorReporter.throwWithCause("${messages[50]}${t.message}", t)
        }
    }

	companion object {
        // the message table is stored encoded and decoded once when the class is loaded
        private val messages: Array<String>

        /**
         * Fills a 73-slot table from two encoded sources, processed in turn with keys 72 and 112
         * and first chunk lengths 12 and 15. After each chunk, the char at the next position gives
         * the next chunk's length and is skipped by pos++. The loop ends once the second source is
         * used up, and the unchecked cast relies on every slot having been filled.
         */
        init {
            val table = arrayOfNulls<String>(73)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 12
            var pos = -1
            var key = 72
            var lastPart = false
            while (true) {
                pos++
                table[count++] = decode(key, toChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                length = source.length
                chunk = 15
                pos = -1
                key = 112
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            messages = table as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra xor with 8 before decoding; longer chunks pass
         * through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a mask that cycles with index % 7. Example: index 9
         * gives 9 % 7 = 2, mask 34, and with key 72 the char is xored with 106. intern() makes
         * equal results share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 52
                    1 -> 37
                    2 -> 34
                    3 -> 92
                    4 -> 80
                    5 -> 119
                    else -> 8
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
	}
}
