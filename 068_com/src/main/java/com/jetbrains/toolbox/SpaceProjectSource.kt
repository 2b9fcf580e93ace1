/*
 * Builds a list of repositories as Project entries from every signed-in Space account and
 * publishes it through a StateFlow. The class is its own coroutine scope: its init block watches
 * the account list, and each change, or a call to forcedSearch, launches a refresh. A refresh
 * takes the mutex, opens one download session, fetches each account's projects with its OAuth
 * token, flattens them to one Project per repository and emits the result. Each repository carries
 * a SpaceVcsInfo pointing back at this source, which can later call getSshCloneUrl to resolve a
 * clone address.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import java.time.Instant
import java.time.ZoneOffset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob with the IO dispatcher, so one failed launched
 * coroutine does not cancel the scope or the account watcher.
 */
class SpaceProjectSource(
    private val downloadManager: DownloadManager,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: TimeProvider,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource, CoroutineScope {

    /**
     * Held for a whole refresh so two refreshes never fetch and emit at once; a later one waits,
     * and its result replaces the earlier one.
     */
    private val myLock = Mutex()

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>>
        get() {
            return _projects.asStateFlow()
        }

    /**
     * Path appended to each account's instance URL to request that account's project list.
     */
    private val projectsUrl: String = strings[9]

    init {
        launch {
            // collectLatest may cancel this block when a new account list arrives, but
            // findProjects only launches a separate coroutine and returns, so a running refresh is
            // not cancelled by it.
            spaceAccountProvider.accounts.collectLatest {
                Logger.info(accountLogStrings[0] + it.size)
                findProjects(ProjectsUpdateReason.FORCED_UPDATE)
            }
        }
    }

    private fun findProjects(reason: ProjectsUpdateReason) {
        launch {
            myLock.withLock {
                // Any throwable, from any account, abandons the whole refresh: the lock is
                // released and the previously published list stays.
                val result = try {
                    findProjects()
                } catch (e: Throwable) {
                    Logger.error(e, findProjectsStrings[3])
                    return@launch
                }
                _projects.emit(result)
                Logger.info(findProjectsStrings[0] + result.size + findProjectsStrings[1] + reason)
            }

        }
    }

    /**
     * All accounts are fetched inside one download session, which projects() reads back from the
     * coroutine context; accounts.value is read once, as a snapshot.
     */
    private suspend fun findProjects(): List<Project> {
        return withContext(downloadManager.createSession()) {
            spaceAccountProvider.accounts.value.flatMap {
                projects(it)
            }
        }
    }

    private suspend fun projects(account: SpaceAccount): List<Project> {
        // The cast throws for any other token type, and that ends the refresh through the catch in
        // findProjects.
        val token = spaceAccountProvider.getToken(account.id) as OAuthSecureToken
        val instanceUrl = account.instanceUrl
        val url = instanceUrl + projectsUrl
        val session = kotlin.coroutines.coroutineContext.session
        // getData returns null on a failed or undecodable request, so that account contributes no
        // projects instead of failing the refresh.
        val projects = getData(url, token, session, SpaceProjects.serializer())?.data ?: emptyList()
        val repoProvider = RepoProvider(RepoType.Space, account.domain)
        // A repository with no latest-activity timestamp is dated to the current time minus one
        // year, at UTC.
        return projects.flatMap { project ->
            project.repos.map { repo ->
                val latestActivity =
                    repo.latestActivity?.timestamp?.let { Instant.ofEpochMilli(it) }
                        ?: timeProvider.dateTimeNow().minusYears(1).toInstant(ZoneOffset.UTC)

                Project(
                    repo.name,
                    "${project.name}${strings[13]}${repo.name}",
                    project.name,
                    latestActivity,
                    ProjectType.Space,
                    vcsList = mutableListOf<VcsInfo>(
                        SpaceVcsInfo(
                            account,
                            instanceUrl + repoUrl(project.id, repo.name),
                            repoProvider,
                            this
                        )
                    )
                )
            }
        }
    }

    /**
     * Opens its own session because it runs outside a refresh; the response is decoded only for
     * its ssh URL, and the result is null when the request fails.
     */
    suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
        val session = downloadManager.createSession()
        val token = withContext(session) {
            spaceAccountProvider.getToken(account.id)
        } as OAuthSecureToken
        return getData(repoUrl, token, session, SpaceRepoUrls.serializer())?.sshUrl
    }

    private suspend fun <T> getData(
        url: String,
        token: SecureAccountToken,
        session: DownloadSession,
        serializer: KSerializer<T>
    ): T? {
        try {
            // Header value is the token type and the access token, separated by one space.
            val credentials = "${token.tokenType} ${token.accessToken}"
            val (result, body) = session.getAsync(url, -1L, null, credentials)

            // Failed and NotConnected results each go to errorResult with the URL and error; any
            // throwable from there or from decoding is logged as a warning and becomes null.
            if (result is DownloadResult.Failed) {
                val error = result.error
                errorResult(strings[6] + url + strings[2] + error)
            }

            if (result is DownloadResult.NotConnected) {
                val error = result.error
                errorResult(strings[16] + url + strings[3] + error)
            }

            return jsonx.decodeFromString(serializer, body.decodeToString())
        } catch (e: Throwable) {
            Logger.warn(strings[14] + e)
            return null
        }
    }

    /**
     * The result is a path relative to the instance, built from fixed strings around the project
     * id and repository name; the caller prefixes the instance URL.
     */
    private fun repoUrl(project: String, repository: String): String =
        strings[12] + project + strings[5] + repository + strings[8]

    /**
     * Starts the same refresh as an account change and returns before it finishes.
     */
    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    /**
     * Each array is filled once when the companion is initialised and is read by index in the code
     * above.
     */
    companion object {
        private val strings = unpackStrings(
            0x10,
            intArrayOf(26, 85, 67, 55, 68, 103, 16),
            Triple("", 12, 108),
            Triple("", 16, 36)
        )

        private val accountLogStrings = unpackStrings(
            0x20,
            intArrayOf(104, 73, 33, 101, 78, 126, 32),
            Triple("", 68, 32)
        )

        private val findProjectsStrings = unpackStrings(
            0xb,
            intArrayOf(14, 18, 10, 60, 93, 68, 11),
            Triple("", 24, 32),
            Triple("", 47, 84)
        )
    }
}

/**
 * Each segment is (data, length of the first chunk, key); every following chunk is prefixed by its
 * length as a char. Each chunk is XOR-decoded with the segment key and [table].
 */
private fun unpackStrings(
    singleCharMask: Int,
    table: IntArray,
    vararg segments: Triple<String, Int, Int>
): Array<String> {
    // Chunks from all segments go into one array in segment order, so indices continue across
    // segments.
    val result = ArrayList<String>()
    for ((data, firstLength, key) in segments) {
        var position = 0
        var length = firstLength
        while (true) {
            // Example: with a first length of 4, chars 0 to 3 form the first chunk; the char at
            // index 4 gives the next chunk's length, and that chunk starts at index 5.
            val chars = data.substring(position, position + length).toCharArray()
            // A one-character chunk gets an extra XOR with singleCharMask before the key pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (index in chars.indices) {
                // The mask for position i is key xor table[i % 7], so it repeats every seven chars
                // and restarts at each chunk.
                chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
            }
            result.add(String(chars).intern())
            position += length
            // The segment ends when a chunk reaches the end of its data, so the length char read
            // next always lies inside the data.
            if (position >= data.length) {
                break
            }
            length = data[position].code
            position++
        }
    }
    return result.toTypedArray()
}
