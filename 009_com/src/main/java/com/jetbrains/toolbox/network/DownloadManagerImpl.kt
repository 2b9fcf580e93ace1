/*
 * Caches one download session behind a weak reference and rebuilds it lazily after settings or
 * certificates change. At construction, coroutines launched on the settings manager clear the
 * cached session on each settings or certificate event. Off macOS, another coroutine purges the
 * old download folder when the install directory moves. createSession synchronizes on the same
 * monitor as those resets, so a caller gets either the live session or a fresh one built from the
 * current certificate context. The download directory is resolved and created if absent on every
 * access, and cleanup prunes it by age.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.io.deleteRecursively
import kotlin.time.Duration
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    fileSystem: FileSystem,
    override val coroutineContext: CoroutineContext
) : DownloadManager {

    /**
     * Weak so the session can be garbage collected once no caller holds it, after which
     * createSession builds a new one.
     */
    private var currentSession = WeakReference<DownloadSession>(null)

    init {
        if (!OS.isMac()) {
            // Removes the old download directory when the install directory changes
            settingsManager.launch {
                // scan seeds with the install directory at launch and carries the latest value
                // forward; when a new value differs from the previous one, that old directory's
                // download folder is force-deleted. For example, moving from A to B empties
                // A/download.
                settingsManager.settings.scan(settingsManager.settings.value.applicationInstallDirectory)
                { prev, self -> self.applicationInstallDirectory.also { newValue -> if (prev != newValue) cleanupDirectory(File(prev).div(DOWNLOAD_DIR), true) } }
                    .collect()
            }
        }

        settingsManager.launch {
            settingsManager.settings.collectLatest {
                Logger.debug { "Resetting download session on settings change" }
                synchronized(this@DownloadManagerImpl) {
                    currentSession = WeakReference(null)
                }
            }
        }

        settingsManager.launch {
            certificateManager.certificatesChanged.collectLatest {
                synchronized(this@DownloadManagerImpl) {
                    currentSession = WeakReference(null)
                }
            }
        }
    }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this, fileSystem)

    override fun createSession(): DownloadSession = synchronized(this) {
        currentSession.get()?.let { return it }

        Logger.debug { "Starting new download session" }
        DownloadSessionImpl(settingsManager, certificateManager.currentContext(), proxyAuthenticator, downloadDirectory).also {
            currentSession = WeakReference(it)
        }
    }

    override val downloadDirectory: File
        get() {
            val baseDir = if (OS.isMac()) {
                File(StandardPaths.home.canonicalPath + "/Library/Caches/JetBrains/Toolbox")
            } else {
                File(settingsManager.settings.value.applicationInstallDirectory)
            }

            return baseDir.div(DOWNLOAD_DIR).also {
                if (!it.exists()) it.mkdirs()
            }
        }

    private fun cleanupDirectory(dir: File, force: Boolean) {
        val now = Clock.System.now()

        val ttl = settingsManager.settings.value.internal.downloadCacheTTL

        dir.listFiles()?.forEach { child ->
            val modified = Instant.fromEpochMilliseconds(child.lastModified())
            // Example: with a seven-day TTL, an entry modified eight days ago is deleted and one
            // from yesterday is kept; force skips the age check entirely.
            if (force || modified + ttl < now)
                child.deleteRecursively()
        }
    }

    override fun cleanupDownloadDirectory(force : Boolean) {
        cleanupDirectory(downloadDirectory, force)
    }

    override val networkDownloadTimeout: Duration
        get() = settingsManager.settings.value.network.timeout.takeIf { it > Duration.ZERO }
            ?: DEFAULT_DOWNLOAD_TIMEOUT
}
