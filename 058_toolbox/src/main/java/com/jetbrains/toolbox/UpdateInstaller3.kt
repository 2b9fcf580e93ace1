/*
 * Exposes a product's settings as a JSON object and applies requested changes to them, using the
 * properties file that ToolboxPaths.getBackupFile places beside the product directory.
 * readDocument builds the object from that file and from the app package. writeDocument first
 * reads that object as the previous state. It then either restores through the artifact store and
 * stops, or stores the artifact state and rewrites the heap and property values in the file when
 * they differ from the request. Each rewrite is followed by its own installUpdate call, and the
 * companion launches the same file and canonicalizes paths.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

class UpdateInstaller3(private val artifactStore: ArtifactStore) : DocumentStore {
    override val id: String
        get() = ""

    override fun readDocument(descriptor: ProductDescriptor): fR? {
        // No document is produced when the installation has no app package or when its location is
        // empty.
        val appPackage = descriptor.installation.appPackage ?: return null
        if (appPackage.location.isEmpty()) {
            return null
        }
        val document = JsonHelper.buildObject()
        val version = readVersion(appPackage)
        document.a("", version)
        val config = try {
            loadConfig(descriptor)
        } catch (x: Throwable) {
            fail("" + "" + x.message, x)
        }
        document.a("", config.maxHeapSetting)
        document.a("", ToolboxPaths.resolveCanonicalPath(config.getProperty(""), config.getProperty("")) ?: "")
        return document
    }

    override fun writeDocument(state: fR, descriptor: ProductDescriptor) {
        W7.i.b("" + state)
        val previousState = try {
            readDocument(descriptor)
        } catch (x: Throwable) {
            fail("" + "" + x.message, x)
        } ?: return
        val storedState = try {
            artifactStore.load(descriptor)
        } catch (x: Throwable) {
            fail("" + "" + x.message, x)
        } ?: JsonHelper.buildObject()
        // When this node is present, the write only goes through withArtifact for the channel
        // location, logs its errors rather than rethrowing them, notifies the backups and returns,
        // so the heap and property updates are skipped.
        val restorePreviousVersion = ArtifactStore.readNode(state, "")
        if (restorePreviousVersion != null) {
            try {
                artifactStore.withArtifact(descriptor.toChannelLocation()) { }
            } catch (x: Throwable) {
                W7.i.d(x, "" + x.message)
            }
            ToolboxInstaller.backups.notifyChanged(descriptor)
            return
        }
        try {
            artifactStore.store(descriptor, storedState)
        } catch (x: Throwable) {
            fail("" + "" + x.message, x)
        }
        // Fails when the file is missing, before any value in it is compared or rewritten.
        val backupFile = ToolboxPaths.getBackupFile(descriptor)
        if (!backupFile.exists()) {
            fail("" + backupFile)
        }
        // Reads the heap setting from disk again and compares it with the requested one; a missing
        // requested value fails rather than counting as no change.
        val maxHeapSize = loadConfig(descriptor).maxHeapSetting
        val requestedHeapSize = ArtifactStore.readString(
            state,
            ""
        ) ?: fail("")
        if (maxHeapSize != requestedHeapSize) {
            W7.i.b("" + maxHeapSize + "" + requestedHeapSize)
            ToolboxPaths.withSession(backupFile) { it.maxHeapSetting = requestedHeapSize }
            AppInstallUpdater.installUpdate(ToolboxInstaller.backups, descriptor)
        }
        val previousCachePath = ArtifactStore.readString(
            previousState,
            ""
        )
        val requestedCachePath = ArtifactStore.readString(
            state,
            ""
        )
        // Compares against the document read at the start, not against the file's current content;
        // if both the heap and this property changed, installUpdate runs twice.
        if (previousCachePath != requestedCachePath) {
            W7.i.b("" + previousCachePath + "" + requestedCachePath)
            ToolboxPaths.withSession(backupFile) { it.setProperty("", requestedCachePath) }
            AppInstallUpdater.installUpdate(ToolboxInstaller.backups, descriptor)
        }
    }

    private fun loadConfig(descriptor: ProductDescriptor): PropertiesFile {
        val backupFile = ToolboxPaths.getBackupFile(descriptor)
        return PropertiesFile.load(backupFile)
    }

    private fun readVersion(payload: AppPackage): String {
        val versionFile = payload.title
        // The version comes from the maxHeapSetting entry of the file at payload.title; when that
        // entry is absent, the method logs the file and returns the fallback literal instead of
        // null.
        val version = PropertiesFile.load(versionFile).maxHeapSetting
        return version ?: run {
            W7.i.d("" + versionFile)
            ""
        }
    }

    companion object FileLauncher {
        fun launchFile(updateRequest: VersionSelector, launcher: InstallerBase) {
            val descriptor = updateRequest.current
            val backupFile = ToolboxPaths.getBackupFile(descriptor)
            // A missing file is only logged, and the launcher is not called.
            if (!backupFile.exists()) {
                W7.i.d("" + backupFile)
                return
            }
            val path = backupFile.absolutePath
            launcher.checkExecutable(path)
        }

        fun canonicalize(file: File): String {
            return if (MiniOs.isWindows) {
                file.canonicalPath.replace("", "")
            } else {
                file.canonicalPath
            }
        }
    }
}
