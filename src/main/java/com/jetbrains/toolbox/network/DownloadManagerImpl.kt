/*
 * Keeps one shared download session whose HTTP client follows the current proxy, network, advanced
 * and certificate settings. Two coroutines launched at construction watch the settings flow and
 * certificate changes, and on each change close the current session and build a fresh one.
 * createSession returns the cached session while it is still reachable, otherwise it builds a new
 * one. Because the session is held only weakly, one that nothing else references may be collected
 * and is then rebuilt on the next call. Cleanup empties the live session's HTTP cache and removes
 * stale or all files from the download directory.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val wellKnownPaths: WellKnownPaths,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
    /** The accounts' interceptors, read for each new session (the account providers need this manager first). */
    private val authInterceptors: () -> List<AuthInterceptor>,
) : DownloadManager {
    /**
     * Serializes resetSession and createSession, so a new session is never built while the old one
     * is being closed and cleared, and concurrent callers never build two sessions.
     */
    private val lock = Mutex()

    /**
     * A [WeakReference] that we will use to be able to recreate a [DownloadSession] next time
     */
    private var currentSession: WeakReference<DownloadSessionImpl?> = WeakReference(null)

    init {
        coroutineScope.launch {
            // Only the proxy, network and advanced sections count as a change.
            // distinctUntilChanged compares the triple by value, and collectLatest cancels an
            // unfinished reset and create when a newer change arrives.
            settingsManager.settings
                .map { Triple(it.proxy, it.network, it.advanced) }
                .distinctUntilChanged()
                .drop(1) // drop setting set on startup
                .collectLatest {
                    Logger.info { "Network settings changed: proxy = ${it.first}, network = ${it.second}, advanced = ${it.third}" }
                    // this will be called when settings are changed
                    resetSession()
                    // create a new session to have a fresh http client ready to be used when needed
                    createSession()
                }
        }

        coroutineScope.launch {
            certificateManager.certificatesChanged.collectLatest {
                Logger.info { "Certificates changed, recreate client" }

                // force recreate http client
                resetSession()
                // create a new session to have a fresh http client ready to be used when needed
                createSession()
            }
        }
    }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this, fileSystem, coroutineScope)

    /**
     * Close failures are only logged, so the reference is still cleared and the next createSession
     * builds a fresh client.
     */
    private suspend fun resetSession() =
        lock.withLock {
            try {
                currentSession.get()?.close()
            } catch (e: Exception) {
                Logger.warn(e) { "Failed to close session" }
            }
            currentSession = WeakReference(null)
        }

    override suspend fun createSession(): DownloadSession =
        lock.withLock {
            val session = currentSession.get()
            // The return leaves createSession with the cached session, and withLock still releases
            // the mutex.
            if (session != null) { // previously created
                return session
            }

            Logger.debug { "Starting new download session" }
            // authInterceptors is invoked here, so each new session gets the interceptor list as
            // it stands now, and that session becomes the cached one.
            DownloadSessionImpl(
                settingsManager = settingsManager,
                certificateContext = certificateManager.currentContext(),
                proxyAuthenticator = proxyAuthenticator,
                downloadCacheLocation = downloadDirectory,
                authInterceptors = authInterceptors(),
                customHeaderContributors = customHeaderContributors,
                dispatcher = dispatcher,
            ).also { currentSession = WeakReference(it) }
        }

    override val downloadDirectory: Path
        get() = wellKnownPaths.toolboxCacheLocation / "download"

    override suspend fun cleanupDownloadDirectory(force: Boolean) {
        Logger.info { "Cleaning download directory" }
        // The weak reference is read once. With no live session, the HTTP cache is left alone and
        // only files are swept.
        val currentSession = currentSession.get()
        val cache = currentSession?.httpClient?.cache
        cache?.apply {
            val urls = cache.urls()
            // Removing through the iterator evicts each URL's entry. A failure on one URL is
            // logged and the loop moves on to the next.
            while (urls.hasNext()) {
                val url = urls.next()
                try {
                    urls.remove()
                } catch (e: Exception) {
                    Logger.debug { "Failed to remove url '$url' from cache: ${e.message}" }
                }
            }
        }

        // For example, with a 24-hour TTL, an entry last modified 30 hours ago is older than the
        // threshold and is deleted, while one modified 2 hours ago is kept.
        val threshold = clock.now() - settingsManager.settings.value.internal.downloadCacheTTL
        fileSystem.listOrNull(downloadDirectory)?.forEach {
            // The entry named journal is kept in both modes. With force set, every other entry is
            // deleted regardless of age.
            if (it.name != "journal") {
                if (force) {
                    try {
                        fileSystem.deleteRecursively(it)
                    } catch (_: IOException) {
                    }
                } else {
                    // Entries with no readable metadata or modification time are kept.
                    // IOExceptions from deletion are swallowed, so one undeletable entry does not
                    // stop the sweep.
                    val metadata = fileSystem.metadataOrNull(it)
                    metadata?.lastModifiedAtMillis
                        ?.let(Instant.Companion::fromEpochMilliseconds)
                        ?.takeIf { lastModifiedAt -> lastModifiedAt < threshold }
                        ?.run {
                            try {
                                fileSystem.deleteRecursively(it)
                            } catch (_: IOException) {
                            }
                        }
                }
            }
        }
    }

    /**
     * A configured timeout of zero or below falls back to DEFAULT_DOWNLOAD_TIMEOUT. For example,
     * 0s gives the default, while 30s is used as is.
     */
    override val networkDownloadTimeout: Duration
        get() = settingsManager.settings.value.network.timeout.takeIf { it > Duration.ZERO } ?: DEFAULT_DOWNLOAD_TIMEOUT
}
