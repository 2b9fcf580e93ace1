/*
 * Installs or updates a product in installLocation, trying a set of downloaded patches first and
 * falling back to a full archive download. install() runs update() and, unless it failed, writes
 * the product descriptor as JSON to productFile, which update() reads on a later run to decide
 * whether any work is needed. Patching and full installation each download into their own
 * temporary directory, report through the shared ProgressController and delete that directory
 * afterwards. Helpers signal errors by throwing through ErrorThrower, and update() and
 * applyPatches() turn those errors into UpdateOutcome or PatchResult values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.getAuthHeader
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.NamedEntry
import com.jetbrains.toolbox.serialization.PatchInfo
import com.jetbrains.toolbox.serialization.SerializationConfig
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * settings and defaultAuthHeaderProvider are used to build the HttpDownloader and auth header for
 * every download, and paths is passed unchanged to Installer when patches are applied.
 */
class PatchInstaller(
    private val product: AppDescriptor,
    private val coreInstalledComponent: PatchSet?,
    private val installLocation: File,
    private val productFile: File,
    private val progressController: ProgressController,
    private val settings: SettingsManager,
    private val defaultAuthHeaderProvider: InstallerHandler,
    private val paths: List<ItemHandler>
) {
    suspend fun install(): UpdateOutcome {
        val updateOutcome = update()
        // The descriptor is written only after an outcome other than FAILED, and this includes
        // ALREADY_HERE, so a failed update leaves productFile as it was.
        if(updateOutcome.source == TaskStatus.FAILED) {
            return updateOutcome
        }
        try {
            productFile.writeText(SerializationConfig.json().encodeToString(AppDescriptor.serializer(), product))
        }
        catch(e: Throwable) {
            // A failed write keeps the update's own result fields, adds a message naming the file
            // and the error, and passes false as the last argument; the installed files are left
            // in place.
            return UpdateOutcome(
                updateOutcome.source,
                S[6] + this.productFile + S[4] + e.message,
                updateOutcome.status,
                false
            )
        }
        Logger.info(S[49] + this.product.id + ' ' + this.product.build + S[44] + this.installLocation + '.')
        return updateOutcome
    }

    suspend fun update(): UpdateOutcome {
        if(this.productFile.exists()) {
            // A descriptor that cannot be read or parsed is logged and becomes null, which skips
            // both already-installed checks and leads to a reinstall.
            val space1: AppDescriptor? = try {
                JsonFactory.json.decodeFromString(AppDescriptor.serializer(), this.productFile.readText())
            }
            catch(e: Throwable) {
                Logger.c(e, (S[21] + this.productFile))
                null
            }
            if(space1 != null && space1.isSameAs(this.product)) {
                // When the product and its hash both match, the installed files already correspond
                // to this product and nothing is downloaded.
                if(ArtifactVerifier.sharesHash(space1, this.product)) {
                    Logger.info(S[68])
                    return UpdateOutcome(TaskStatus.ALREADY_HERE)
                }
                else if(this.coreInstalledComponent == null || this.coreInstalledComponent.patches.isEmpty()) {
                    Logger.b(S[63])
                    return UpdateOutcome(TaskStatus.ALREADY_HERE)
                }
                // In every other case control falls through to wiping the directory and
                // reinstalling.
                Logger.c(S[19] + this.installLocation)
            }
        }
        try {
            // The target directory is deleted and recreated before anything is written to it, and
            // a failure here ends the update as FAILED.
            recreateDirectory()
        }
        catch(e: Throwable) {
            Logger.b(S[16] + e.message)
            return UpdateOutcome(TaskStatus.FAILED, S[67] + e.message)
        }
        var patchResult: PatchResult = PatchResult.NO_PATCHES
        if(this.coreInstalledComponent != null) {
            try {
                // Any exception that escapes applyPatches, including the abort thrown inside its
                // loop, is reported as FAILED with FAILED_DOWNLOAD.
                patchResult = this.applyPatches(this.coreInstalledComponent)
            }
            catch(e: Throwable) {
                Logger.c(S[23] + e.message + ' ' + this.coreInstalledComponent)
                return UpdateOutcome(TaskStatus.FAILED, e.message ?: S[31], PatchResult.FAILED_DOWNLOAD)
            }
            if(patchResult == PatchResult.SUCCEEDED) {
                return UpdateOutcome(TaskStatus.SUCCEEDED, "", patchResult)
            }
            Logger.c(S[59] + (if(patchResult == PatchResult.FAILED_DOWNLOAD) S[20] else S[54]) + S[32])
            // A failed patch attempt may leave partial files, so the directory is recreated again
            // before the full download.
            try {
                recreateDirectory()
            }
            catch(e: Throwable) {
                Logger.b(S[67] + e.message)
                return UpdateOutcome(TaskStatus.FAILED, S[67] + e.message)
            }
        }
        // The outcome of the full download carries this value: NO_PATCHES when there is no patch
        // set, otherwise the FAILED or FAILED_DOWNLOAD left by the patch attempt.
        val patchResult2 = patchResult
        try {
            this.downloadAndExtract()
        }
        catch(e: Throwable) {
            return UpdateOutcome(TaskStatus.FAILED, e.message ?: S[30], patchResult2)
        }
        return UpdateOutcome(TaskStatus.SUCCEEDED, "", patchResult2)
    }

    suspend fun downloadAndExtract() {
        // The archive goes into a fresh temporary directory, which the finally block removes.
        val path: File = Files.createTempDirectory(S[12]).toFile()

        try {
            val downloadedFile = File(path, S[41])
            val message: String = getI18n().tr(S[25], this.product.displayName, this.product.version)
            val str: String = getI18n().tr(S[11])
            var i18n = KeyValuePair(message, str)
            // The progress total is the product size, so the download advances the bar against
            // that figure.
            progressController.updateProgress(ProgressMode.NORMAL, this.product.size, i18n)
            val httpDownloader = HttpDownloader(this.settings)
            try {
                this.downloadItem(httpDownloader, this.product, downloadedFile, this.progressController)
            }
            catch(e: Throwable) {
                Logger.c(e, S[65] + e.message)
                // The error is rethrown with the cause attached, and the finally block still
                // deletes the temporary directory.
                ErrorThrower.throwWithCause(S[13] + e.message, e)
            }
            val message2 = this.product.displayName
            val message3 = this.product.version
            val id = this.product.id

            // The product whose id equals S[62] gets different progress texts from all others; the
            // install step that follows is the same for both.
            when {
                id == S[62] -> {
                    val message4 = getI18n().tr(S[26], message2, message3)
                    i18n = KeyValuePair(message4, getI18n().tr(S[47]))
                }

                else -> {
                    val message5 = getI18n().tr(S[70], message2, message3)
                    i18n = KeyValuePair(message5, getI18n().tr(S[58]))
                }
            }
            // Extraction has no measurable size, so progress switches to indeterminate mode with a
            // total of 1.
            this.progressController.updateProgress(ProgressMode.INDETERMINATE, 1L, i18n, false)
            try {
                AppInstaller2(this.product, downloadedFile, this.installLocation).install()
            }
            catch(e: Throwable) {
                Logger.c(e, S[42] + e.message)
                ErrorThrower.throwWithCause(S[3] + e.message, e)
            }
        }
        finally {
            // This runs after success and after any thrown error, so no downloaded archive is
            // kept.
            path.deleteRecursively()
        }

        Logger.info(S[15] + this.product.id + ' ' + this.product.build + S[22] + this.installLocation + '.')
    }

    internal suspend fun applyPatches(patches: PatchSet): PatchResult {
        val fileDownloader = HttpDownloader(this.settings)
        val path: File = Files.createTempDirectory(S[29]).toFile()

        try {
            // The progress total is the sum of the patch sizes; for example, patches of 10 and 30
            // give a total of 40.
            val totalSize = patches.patches.sumOf { obj: PatchInfo -> obj.patchSize }
            val str1: String = getI18n().tr(S[7], this.product.displayName, this.product.version)
            val str2: String = getI18n().tr(S[55])
            val downloadedSize = KeyValuePair(str1, str2)
            this.progressController.updateProgress(ProgressMode.NORMAL, totalSize, downloadedSize)
            val downloadedPatches: MutableList<Pair<PatchInfo, File>> = ArrayList()
            for(currentItem in patches.patches) {
                // Files are numbered from 1 using the count downloaded so far, so the first patch
                // gets suffix 1 and the second gets suffix 2.
                val patchFile = File(path, S[36] + (1 + downloadedPatches.size))
                // This check runs before each download; its throw is not caught inside the loop,
                // so it leaves applyPatches, and update() reports it as FAILED_DOWNLOAD.
                if(this.progressController.isShowing()) {
                    ErrorThrower.throwWithCause(S[37])
                }
                Logger.a(S[35] + currentItem)
                try {
                    this.downloadItem(fileDownloader, currentItem, patchFile, this.progressController)
                }
                catch(e: Throwable) {
                    Logger.c(e, S[24] + currentItem + S[27] + e.message)
                    // This early return still runs the finally block, and update() then falls back
                    // to a full download.
                    return PatchResult.FAILED_DOWNLOAD
                }
                // The pairs keep the order of patches.patches, and Installer receives them in that
                // order.
                downloadedPatches.add(Pair<PatchInfo, File>(currentItem, patchFile))
            }
            Logger.info(S[71])
            val message = getI18n().tr(S[69], this.product.displayName, this.product.version)
            val str3: String = getI18n().tr(S[72])
            val i18n = KeyValuePair(message, str3)
            this.progressController.updateProgress(ProgressMode.INDETERMINATE, 1L, i18n, false)
            try {
                // If Installer throws, the result is FAILED, after which update() recreates the
                // directory and downloads the full archive.
                Installer(patches.target, downloadedPatches, this.installLocation, this.paths).install()
            }
            catch(e: Throwable) {
                Logger.error(e, S[38] + e.message)
                return PatchResult.FAILED
            }
        }
        finally {
            path.deleteRecursively()
        }

        return PatchResult.SUCCEEDED
    }

    private fun recreateDirectory() {
        val installLocation = this.installLocation
        try {
            // Any existing content is removed first, and a failure is logged and rethrown with the
            // location.
            FileUtils2.deleteFile(installLocation)
        }
        catch(e: Throwable) {
            Logger.b(e, S[1] + installLocation + ' ' + e.message)
            ErrorThrower.throwWithCause(S[57] + installLocation, e)
        }
        val directory = installLocation
        directory.mkdirs()
        // The return value of mkdirs is not used; instead the code checks that the directory
        // exists and throws if it does not.
        if(!directory.exists()) {
            Logger.info(S[61] + installLocation)
            ErrorThrower.throwWithCause(S[46] + installLocation)
        }
    }

    internal suspend fun downloadItem(
        session: HttpDownloader,
        downloadableItem: NamedEntry,
        downloadedFile: File,
        myProgress: ProgressController
    ) {
        val str2 = downloadableItem.name
        Logger.info(S[50] + downloadableItem)

        // The header is derived from the entry, the downloader, the default provider and the
        // settings, so each item can get its own credentials.
        val authHeader = getAuthHeader(
            downloadableItem,
            session,
            this.defaultAuthHeaderProvider,
            this.settings
        )

        val result = session.downloadFile(
            str2,
            downloadedFile,
            (downloadableItem.size),
            myProgress,
            authHeader
        )
        // Only a ProxyDetails result counts as a successful download; any other result throws,
        // using S[14] when isShowing() is true, otherwise the FailureDetails message or S[40].
        if(result !is ProxyDetails) {
            if(myProgress.isShowing()) {
                ErrorThrower.throwWithCause(S[14])
            }
            else {
                ErrorThrower.throwWithCause(
                    if(result is FailureDetails) (result as FailureDetails).message else S[40]
                )
            }
        }
        try {
            // The file is checked against the entry only after a successful download, and a
            // mismatch is rethrown with its cause.
            ArtifactVerifier.verify(downloadableItem, downloadedFile)
        }
        catch(e: Throwable) {
            val str = S[56] + e.message
            ErrorThrower.throwWithCause(str, e)
        }

    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val S: Array<String> = decodeStrings()

        /**
         * Fills 73 slots by reading two encoded blocks chunk by chunk: each block starts with a
         * fixed chunk length and key, and after each chunk the next character gives the length of
         * the following chunk until the block ends.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(73)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 18
            var position = -1
            var key = 2
            var secondBlock = false
            while (true) {
                position++
                decoded[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 27
                position = -1
                key = 98
                secondBlock = true
            }
            // The cast relies on every one of the 73 slots having been filled by the loop.
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Only a chunk shorter than two characters gets an extra XOR with 0xa on its first
         * character; longer chunks pass through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is combined with the block key; for
                // example, key 2 at index 0 gives 2 xor 90 = 88.
                val mask = when (index % 7) {
                    0 -> 90
                    1 -> 54
                    2 -> 56
                    3 -> 120
                    4 -> 122
                    5 -> 109
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
