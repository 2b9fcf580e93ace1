/*
 * Keeps a signed-in account session. Tokens live in a JSON store saved to the environment's
 * keychain under one key, and each call rebuilds that store with readStore and writes it back.
 * upgradeProduct turns an OAuth redirect into a stored entry and selects it. installProduct
 * switches the selected entry. refreshState downloads a document for the selected entry and
 * publishes on stateFlow when it changes. Every download goes through HttpDownloader with a label
 * built from token fields, and fetchCachedEntry refreshes a token when it has expired.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.ByteArrayInputStream
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W8

open class ToolboxSession(private val requestFactory: ProgressTracker,
                          private val environment: SettingsManager,
                          private val cacheName: String = strings[15]) {
  /**
   * Set only by initSession. upgradeProduct and the expiry path of fetchCachedEntry check
   * isInitialized first. notifyListener does not check, so an unset session there ends in its
   * Throwable catch.
   */
  private lateinit var remoteSession: OAuthFlow
  /**
   * Holds the last document returned by requestDocument. It is compared by value so stateFlow
   * fires only when the content differs.
   */
  private var currentState = newObject()

  private val resultFlow = EventBus<Pair<Boolean, String>>()
  private val logFlow = EventBus<Unit>()
  private val stateFlow = EventBus<Unit>()

  fun initSession() {
    // readStoredToken downloads synchronously, so initSession blocks until that request ends or
    // fails.
    remoteSession = OAuthFlow(readStoredToken(), getEnvironmentName(), strings[22], KeyConfig.names, requestFactory)
  }

  fun notifyListener(input: AbstractFileOperation) {
    try {
      input.verifyPath(remoteSession.buildAuthUrl())
    } catch (err: Throwable) {
      W8.c(err)
    }
  }

  fun initialize() {
    // Clears the cached value, the keychain copy and the in-memory entries, then resets the
    // selection. It publishes only if a non-empty state was held, so a repeated call stays silent.
    PrefStore.removeDefault(cacheName)
    environment.keychain.save(strings[10], newObject())
    environment.restoreEntries(newObject())
    environment.updateState(NoArgActionLambda)
    if (!currentState.isEmpty()) {
      currentState = newObject()
      stateFlow.publishUnit()
    }
  }

  fun installProduct(name: String) {
    // The previous selection is kept so a failed install can put it back. Errors are swallowed
    // without logging.
    val prev = environment.state.selectedId
    environment.updateState(ValueDispatchLambda(name))

    val session = HttpDownloader(environment)
    try {
      val snapshot = fetchCachedEntry(session, name)
      storeValue(session, snapshot.a(strings[38]).asObjectOrNew())
      refreshState()
    } catch (err: Throwable) {
      environment.updateState(TargetDispatchLambda(prev))
    }
  }

  fun upgradeProduct(callbackUrl: String) {
    if (!::remoteSession.isInitialized) {
      fail(strings[56])
    }

    val session = HttpDownloader(environment)
    try {
      val value = remoteSession.handleRedirect(session, callbackUrl)
      val envelope = requestSignedDocument(session, value)

      // The store is saved and pushed to the environment before the selection changes.
      // refreshState then finds the new entry through fetchCachedEntry.
      val store = readStore()
      val ident = envelope.a(strings[43]).getString()
      val label = envelope.a(strings[55]).getString()
      // Entries are keyed by the identifier from the signed document, so signing in again with the
      // same account replaces its entry.
      store.c(ident, objectOf(
        strings[17] to value,
        strings[39] to envelope
      ))
      environment.keychain.save(strings[54], store)
      environment.restoreEntries(store)

      storeValue(session, value)
      environment.updateState(NameDispatchLambda(ident))
      refreshState()
      resultFlow.publish(true to strings[7] + label + strings[52] + ident + ')')
    } catch (err: Throwable) {
      // A failure first publishes a false result with a fixed message, then reports the actual
      // reason through fail.
      val reason = err.message ?: strings[50]
      W8.d(err, reason)
      resultFlow.publish(false to strings[57])
      fail(reason)
    }
  }

  fun refreshState() {
    val session = HttpDownloader(environment)
    // If nothing is selected, selectedId is empty and fetchCachedEntry fails before any request is
    // made.
    val snapshot = fetchCachedEntry(session, environment.state.selectedId)
    val tracker = requestDocument(session, snapshot.a(strings[17]).asObjectOrNew())
    if (currentState != tracker) {
      currentState = tracker
      stateFlow.publishUnit()
    }
  }

  fun saveState() {
    val store = readStore()
    environment.restoreEntries(store)
  }

  fun getResultFlow(): EntryIndex<Pair<Boolean, String>> {
    return resultFlow.getSubscribable()
  }

  fun getStateFlow(): EntryIndex<Unit> {
    return stateFlow.getSubscribable()
  }

  /**
   * Joins two token fields with one space: for example, "A" and "B" give "A B".
   */
  private fun formatLabel(token: fR): String {
    return buildString {
      append(token.a(strings[29]).getString())
      append(' ')
      append(token.a(strings[59]).getString())
    }
  }

  /**
   * Returns the stored entry for key and fails if the key is empty, the store is empty or the key
   * is absent.
   */
  private fun fetchCachedEntry(client: HttpDownloader, key: String): fR {
    if (key.isEmpty()) {
      fail(strings[48])
    }
    val store = readStore()
    if (store.isEmpty()) {
      fail(strings[61])
    }
    if (!store.hasField(key)) {
      fail("${strings[46]}$key${strings[27]}")
    }

    val entry = store.a(key).asObjectOrNew()
    val snapshot = entry.a(strings[17]).asObjectOrNew()
    // A missing expiry reads as 0, so the token counts as expired. With exp 1000 and now 1000, the
    // check also triggers a refresh because it uses <=.
    val exp = snapshot.a(strings[11]).getLong(0)
    if (exp <= Instant.now().epochSecond) {
      W8.c("${strings[42]}$key${strings[60]}")
      if (!::remoteSession.isInitialized) {
        fail(strings[49])
      }
      try {
        val next = remoteSession.refreshToken(client, snapshot)
        // The refreshed snapshot replaces the old one in the same entry object, and the whole
        // store is then persisted again.
        entry.c(strings[17], next)
        store.c(key, entry)
        environment.keychain.save(strings[54], store)
        environment.restoreEntries(store)
      } catch (error: Throwable) {
        fail("${strings[53]}${error.message.orEmpty()}", error)
      }
    }
    return entry
  }

  private fun readStore(): fR {
    return JsonSerializer.instance.parseString(environment.keychain.load(strings[54]))
  }

  private fun getKeyPrefix(): String {
    return strings[51]
  }

  private fun requestDocument(client: HttpDownloader, snapshot: fR): fR {
    val progress = requestFactory.addTask(strings[20], ProgressMode.HIDDEN)
    val result = client.download(
      getKeyPrefix() + strings[32],
      null,
      -1,
      progress,
      formatLabel(snapshot)
    )
    val status = result.first
    val data = result.second
    // The progress task is disposed before the status check, so it is released on both success and
    // failure.
    progress.dispose()
    if (status is DownloadError) {
      fail("${strings[12]}${status.reason}")
    }
    return readDocument(data, strings[58])
  }

  private fun requestSignedDocument(client: HttpDownloader, snapshot: fR): fR {
    val progress = requestFactory.addTask(strings[8], ProgressMode.HIDDEN)
    val result = client.download(
      "${remoteSession.getAuthEndpoint()}${strings[41]}",
      null,
      -1,
      progress,
      formatLabel(snapshot)
    )
    val status = result.first
    val data = result.second
    progress.dispose()
    if (status is DownloadError) {
      fail("${strings[31]}${status.reason}")
    }
    return readDocument(data, strings[24])
  }

  private fun requestValue(client: HttpDownloader, snapshot: fR): String {
    val progress = requestFactory.addTask(strings[16], ProgressMode.HIDDEN)
    val result = client.download(
      getKeyPrefix() + strings[4],
      null,
      -1,
      progress,
      formatLabel(snapshot)
    )
    val status = result.first
    val data = result.second
    progress.dispose()
    if (status is DownloadError) {
      fail("${strings[40]}${status.reason}${strings[5]}${data}")
    }
    val payload = readDocument(data, strings[30])
    // The payload must carry an expected marker field. Only then is the second field returned as
    // the value.
    if (payload.a(strings[6]).t() != strings[36]) {
      fail("${strings[18]}${data}")
    }
    return payload.a(strings[9]).t()
  }

  private fun storeValue(client: HttpDownloader, snapshot: fR) {
    val value = requestValue(client, snapshot)
    PrefStore.storeEncrypted(cacheName, value)
  }

  private fun readStoredToken(): String {
    val session = HttpDownloader(environment)
    val progress = requestFactory.addTask(strings[13], ProgressMode.HIDDEN)
    // A failed or unparsable download never throws here. Both paths log and return the same
    // fallback string.
    val result = session.download(strings[0], null, 10240, progress)
    val status = result.first
    val payload = result.second
    progress.dispose()
    if (status is DownloadError) {
      W8.c(strings[3])
      return strings[28]
    }
    try {
      val extracted = findAttributeInXml(payload)
      W8.b("${strings[25]}$extracted${strings[35]}")
      return extracted
    } catch (err: Throwable) {
      W8.c(err, err.message ?: strings[26])
      W8.c(strings[3])
      return strings[28]
    }
  }

  private fun getEnvironmentName(): String {
    return strings[23]
  }

  companion object {
    private val strings: Array<String>

    // Decodes the string table from its packed segments.
    init {
      // Slots are filled in decode order by the running index. Each part's length is the character
      // just after it in the packed data.
      val table = Array(62) { "" }
      var index = 0
      var data = ""
      var length = data.length
      var chunk = '5'.code
      var pos = -1
      // The first packed segment is decoded with key 52 in the else branch. When it runs out, the
      // loop switches to the second segment with chunk length 0x18 and key 51, where stage 0 ends
      // the loop once the data is used up.
      outer@ while (true) {
        var key = 52
        pos++
        var part = data.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decode(key, prepare(part))
          when (stage) {
            0 -> {
              table[index++] = decoded
              pos += chunk
              if (pos < length) {
                chunk = data[pos].code
              } else {
                break@outer
              }
            }
            else -> {
              table[index++] = decoded
              pos += chunk
              if (pos < length) {
                chunk = data[pos].code
                continue@outer
              }
              data = ""
              length = data.length
              chunk = '\u0018'.code
              pos = -1
            }
          }
          key = 51
          pos++
          part = data.substring(pos, pos + chunk)
          stage = 0
        }
      }
      strings = table
    }

    fun findAttributeInXml(data: ByteArray): String {
      val factory = DocumentBuilderFactory.newInstance()
      // Rejecting DOCTYPE and turning off entity expansion keeps the parser from resolving
      // entities given in the payload.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      factory.isExpandEntityReferences = false
      val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(data))
      // A root element with no attributes makes item(0) null, so nodeValue throws. readStoredToken
      // catches that case.
      return document.documentElement.attributes.item(0).nodeValue
    }

    private fun prepare(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        // Only single-character parts get this extra XOR with 0xc before decoding.
        chars[0] = (chars[0].code xor 0xc).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every seven characters and is combined with the key before each XOR.
        val mask = when (position % 7) {
          0 -> 74
          1 -> 47
          2 -> 85
          3 -> 77
          4 -> 61
          5 -> 49
          else -> 12
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
