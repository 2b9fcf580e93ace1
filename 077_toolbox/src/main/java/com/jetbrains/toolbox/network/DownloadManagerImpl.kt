/*
 * Hands out download sessions, cleans download directories and supplies the network timeout.
 * Sessions are held only through a weak reference, so one session is shared while something else
 * still holds it. Changes to settings or certificates clear that reference, so the next
 * createSession builds a session from the current certificate context. On non-mac systems, startup
 * also wipes the download folder under the install location.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Default implementation of the [DownloadManager] interface.
 */
class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    private val wellKnownPaths: WellKnownPaths,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
) : DownloadManager {


    //access is guarded by synchronized(this) in createSession
    internal var currentSession: WeakReference<DownloadSession?> = WeakReference(null)


    init {
        //cleanup of the download directory under the install location during start on non-mac systems
        if (!OS.isMac()) {
            coroutineScope.launch {
                val installLocation = (settingsManager.settings.value as SelfSettings).install_location

                // The install location is resolved in one of three ways. An empty or null value
                // falls back to the data location. A value starting with "~" has its first two
                // characters dropped and the rest resolved under home, so "~/Apps" becomes
                // home/Apps. Any other value is used as a path directly.
                val applicationInstallDirectory = if (installLocation.isNullOrEmpty()) {
                    wellKnownPaths.toolboxDataLocation
                } else if (installLocation.startsWith("~")) {
                    val home = wellKnownPaths.home
                    home.resolve(installLocation.substring(2))
                } else {
                    installLocation.toPath()
                }

                // The forced cleanup deletes every entry in this folder, whatever its age. This
                // folder sits under the install location, not the cache-based downloadDirectory.
                cleanupDirectory(applicationInstallDirectory.resolve("download"), force = true)
            }
        }

        coroutineScope.launch {
            // Each emission from settings, and likewise from certificate changes below, only
            // clears the reference, so the next session is built lazily when createSession is
            // called.
            settingsManager.settings.collectLatest {
                synchronized(this@DownloadManagerImpl) {
                    currentSession = WeakReference(null)
                }
            }
        }

        coroutineScope.launch {
            certificateManager.certificatesChanged.collectLatest {
                synchronized(this@DownloadManagerImpl) {
                    currentSession = WeakReference(null)
                }
            }
        }
    }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this, fileSystem, coroutineScope)

    override fun createSession(): DownloadSession {
        // Both the check and the creation happen under one lock, so concurrent callers with no
        // live session get the same new instance rather than two.
        val downloadSession = synchronized(this) {
            val currentSessionLocal = currentSession.get()
            if(currentSessionLocal != null) {
                return@synchronized currentSessionLocal
            } else {
                Logger.debug("Starting new download session")
                return@synchronized DownloadSessionImpl(
                    settingsManager,
                    certificateManager.currentContext(),
                    proxyAuthenticator,
                    downloadDirectory,
                ).also { currentSession = WeakReference(it) }
            }
        }

        return downloadSession
    }

    /**
     * This getter is computed again on each access from the cache location.
     */
    override val downloadDirectory
        get() = wellKnownPaths.toolboxCacheLocation.resolve("download")

    private fun cleanupDirectory(dir: Path, force: Boolean) {
        val now = clock.now()
        val cacheTTL = (settingsManager.settings.value as SelfSettings).internal.downloadCacheTTL

        // A missing or unreadable directory yields null, and then nothing is deleted.
        fileSystem.listOrNull(dir)?.forEach {
            if (force) {
                fileSystem.deleteRecursively(it)
            } else {
                val lastModified = fileSystem.metadataOrNull(it)?.lastModifiedAtMillis?.let {
                    Instant.fromEpochMilliseconds(it)
                }

                if (lastModified != null) {
                    // Entries expire once their modification time plus the TTL is before now. With
                    // a one-day TTL, a file modified two days ago is deleted. Entries whose
                    // metadata or timestamp is unavailable are kept.
                    if (lastModified.plus(cacheTTL) < now) {
                        fileSystem.deleteRecursively(it)
                    }
                }
            }
        }
    }

    override fun cleanupDownloadDirectory(force: Boolean) {
        val dir = downloadDirectory
        cleanupDirectory(dir, force)
    }


    override fun getNetworkDownloadTimeout(): Duration {
        val timeout = (settingsManager.settings.value as SelfSettings).network.timeout
        // A zero or negative configured timeout falls back to DEFAULT_DOWNLOAD_TIMEOUT.
        return if (timeout > Duration.ZERO) timeout else DEFAULT_DOWNLOAD_TIMEOUT
    }
}
