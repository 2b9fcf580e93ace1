/*
 * Builds a list of remote repository entries for every account of every SpaceAccountProvider and
 * publishes it through a state flow. An init coroutine re-runs refresh whenever the local projects
 * state emits, and collectLatest cancels a refresh still running once a newer local state arrives.
 * For each account, refresh fetches the project list and then one URL record per repository. An
 * entry is marked cloned when its sshUrl equals a remote URL of a local project. Request paths
 * come from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.KSerializer

class SpaceProjectsManagerImpl(
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val localProjectsManagerImpl: LocalProjectsManagerImpl,
) : ProjectsManager<SpaceProjectEntry>, CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() = Job() + Dispatchers.IO
  /**
   * Path appended to each account's instanceUrl to fetch its project listing.
   */
  private val projectsUrl = STRINGS[4]

  /**
   * Starts empty, so collectors see an empty list until the first refresh finishes.
   */
  private val _state: MutableStateFlow<List<SpaceProjectEntry>> = MutableStateFlow(emptyList())
  val state: StateFlow<List<SpaceProjectEntry>> = _state.asStateFlow()

  init {
    // Local state changes alter the isCloned flags, so the whole list is rebuilt on each emission.
    launch {
      localProjectsManagerImpl.state
        .collectLatest { refresh() }
    }
  }

  suspend fun refresh() {
    // Providers and accounts are read as current snapshots, so accounts added later appear only on
    // a later refresh.
    val spaceProviders = accountManager.providers.value.filterIsInstance<SpaceAccountProvider>()
    val result = spaceProviders.flatMap { provider ->
      provider.accounts.value.flatMap { account ->
        projects(account, provider)
      }
    }
    // Replaces the whole list: two providers with one account each, holding 3 and 2 repositories,
    // give a new list of 5 entries in provider order.
    _state.emit(result)
  }

  private suspend fun projects(
    account: SpaceAccount,
    provider: SpaceAccountProvider,
  ): List<SpaceProjectEntry> {
    // One session and one token serve the project request and every per-repository request for
    // this account.
    val session = downloadManager.createSession()
    val token = provider.getToken(session, account)
    val baseUrl = account.userInfo.instanceUrl
    val spaceProjects = getData("$baseUrl$projectsUrl", token, session, SpaceProjects.serializer())
    // Every repository needs its own request, so a project with 4 repositories costs 4 extra
    // requests.
    return spaceProjects.data.flatMap { project ->
      project.repos.map { repository ->
        val repoUrls = getData("$baseUrl${repoUrl(project.id, repository.name)}", token, session, SpaceRepoUrls.serializer())
        val sshUrl = repoUrls.sshUrl
        SpaceProjectEntry(
          repository.id,
          repository.name,
          project.name,
          sshUrl,
          isCloned(sshUrl)
        )
      }
    }
  }

  /**
   * Compares exact strings, so the same repository listed under a differently written URL counts
   * as not cloned.
   */
  private fun isCloned(url: String): Boolean = localProjectsManagerImpl.state.value
    .flatMap { entry -> entry.project.vcsInfo.map { it.remoteUrl } }
    .any { it == url }

  private suspend fun <T> getData(
    url: String,
    token: SecureAccountToken,
    session: DownloadSession,
    serializer: KSerializer<T>,
  ): T {
    // The last argument carries the token type and access token joined by a space.
    val (result, bytes) = session.getAsync(
      url,
      null,
      -1L,
      null,
      "${token.tokenType} ${token.accessToken}"
    )
    // The message joins the url and the failure's error with table strings.
    if (result is DownloadResult.Failed) {
      errorResult("${STRINGS[9]}$url${STRINGS[0]}${result.error}")
    }
    // The bytes are read as UTF-8 text and parsed with the shared jsonx configuration into the
    // serializer's type.
    return jsonx.decodeFromString(serializer, bytes.decodeToString())
  }

  /**
   * Wraps the project id and repository name in table strings to form a relative path that is
   * appended to instanceUrl.
   */
  private fun repoUrl(
    project: String,
    repository: String,
  ): String = "${STRINGS[7]}$project${STRINGS[3]}$repository${STRINGS[5]}"

  private companion object {
    // Encoded string table, decoded once when the class is loaded.
    @Suppress("UNCHECKED_CAST")
    val STRINGS: Array<String> = run {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunk = 2
      var index = -1
      var key = 98
      var secondPart = false
      while (true) {
        index++
        strings[count++] = decode(key, toChars(blob.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = blob[index].code
          continue
        }
        if (secondPart) {
          break
        }
        blob = ""
        length = blob.length
        chunk = 28
        index = -1
        key = 101
        secondPart = true
      }
      strings as Array<String>
    }

    /**
     * A one-character run is first XORed with a fixed value, while longer runs pass through
     * unchanged.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
      }
      return chars
    }

    /**
     * XORs each character with the key combined with a mask that cycles through seven values by
     * position, then interns the result so equal strings share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 10
          1 -> 81
          2 -> 90
          3 -> 26
          4 -> 55
          5 -> 111
          else -> 70
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
