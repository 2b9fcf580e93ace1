/*
 * Holds the app's persisted Storage record in a state flow. The record is loaded from a JSON file
 * when the object is built and, outside install mode, written back to that file after each change.
 * Loading never throws: a missing, empty or undecodable file yields a fresh record whose first-run
 * date depends on install mode and the kind of failure. State changes go through storage.update
 * with copies, which publishes the value and triggers the save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class StorageManagerImpl(
    private val storageFile: File,
    isInstall: Boolean,
    suppressOnboarding: Boolean,
    override val coroutineContext: CoroutineContext
) : StorageManager, CoroutineScope {

    /**
     * Used only for writing, with encodeDefaults so every field appears in the file even at its
     * default value; loading goes through jsonx instead.
     */
    private val parser = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = false
    }

    /**
     * Built eagerly by loadStorage, so the file is read during construction, before the init block
     * runs.
     */
    override val storage: MutableStateFlow<Storage> = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

    init {
        if (!isInstall) {
            // write every change of the storage back to the file
            launch {
                // A state flow replays its current value to a new collector, so the loaded record
                // is written once at start and then after each distinct change.
                storage.collect { saveStorage() }
            }
            // Backfills a missing first-run date from the storage directory's modification time,
            // and the collector above saves that update.
            if (storage.value.firstRunDate == null) {
                storage.update {
                    it.copy(firstRunDate = Instant.fromEpochMilliseconds(storageFile.parentFile.lastModified()).toISOString())
                }
            }
        }
    }

    private fun loadStorage(isInstall: Boolean, suppressOnboarding: Boolean): Storage {
        return try {
            val storageText = storageFile.readText()
            // An empty file is treated as a read failure, so the catch below dates the first run
            // as now.
            if (storageText.isEmpty()) throw IOException()
            jsonx.decodeFromString(Storage.serializer(), storageText)
        } catch (t: Throwable) {
            // On install the date stays null; FileNotFoundException is an IOException, so missing
            // or empty files use now, while decode errors use the directory's modification time.
            Storage(firstRunDate = if (isInstall) null else when (t) {
                is FileNotFoundException, is IOException -> Clock.System.now().toISOString()
                else -> Instant.fromEpochMilliseconds(storageFile.parentFile.lastModified()).toISOString()
            },
                onboarding = if (suppressOnboarding) Onboarding()
                else Onboarding.empty
                )
        }
    }

    fun checkLastStartedVersion() {
        // Snapshot builds never record their number, and an unchanged number skips the update.
        if (storage.value.lastStartedBuildNumber != Build.buildNumber && !Build.isSNAPSHOT()) {
            storage.update { it.copy(lastStartedBuildNumber = Build.buildNumber) }
        }
    }

    /**
     * checks if this license agreement has been accepted before
     */
    fun isLicenseAgreementAccepted(fullLicenseAgreementHtml: String): Boolean {
        // Kotlin's toByteArray encodes as UTF-8, so identical HTML gives the same hex digest and
        // any changed byte counts as a different agreement.
        val md = MessageDigest.getInstance(HashAlgorithm)
        md.update(fullLicenseAgreementHtml.toByteArray())
        val digest = md.digest().toHex()
        return storage.value.acceptedLicenseAgreementHashes.contains(digest)
    }

    /**
     * marks the license agreement as accepted
     */
    fun setLicenseAgreementAccepted(fullLicenseAgreementHtml: String) {
        val md = MessageDigest.getInstance(HashAlgorithm)
        md.update(fullLicenseAgreementHtml.toByteArray())
        val digest = md.digest().toHex()
        // update retries the copy if another thread changed the value meanwhile, so a concurrently
        // added digest is not lost.
        storage.update { store ->
            store.copy(acceptedLicenseAgreementHashes = store.acceptedLicenseAgreementHashes + digest)
        }
    }

    internal fun saveStorage() {
        if (OS.isWindows) {
            // Attributes are reset first because on Windows a read-only or hidden file can refuse
            // to be overwritten.
            Win32Integration.setFileAttributesNormal(storageFile)
        }
        // writeText creates the file but not missing parent folders.
        if (!storageFile.exists()) {
            Files.createDirectories(storageFile.parentFile.toPath())
        }
        storageFile.writeText(parser.encodeToString(Storage.serializer(), storage.value))
    }

    companion object {
        /**
         * This is the hashing algorithm used to calculate hashes of accepted license agreements.
         * Changing it makes previously accepted agreements no longer match.
         */
        const val HashAlgorithm = "SHA-256"
    }
}
