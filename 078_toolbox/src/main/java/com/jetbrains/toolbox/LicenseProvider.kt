/*
 * Manages stored sign-in entries. initialize builds an OAuthFlow client from a fetched device
 * identifier, and deliverSession passes that client's authorization URL to an installer. upgrade
 * turns a callback result into a token response, stores both under the response id, writes the map
 * to preferences and selects that id. loadEntry refreshes an entry through the client once its
 * expiry second has passed. storeValue fetches one string for an entry and saves it under keyName,
 * and refreshState fetches details for the selected entry and notifies updateFlow on change.
 * initialize must run before upgrade, or before any refresh of an expired entry.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import org.tinylog.a.W7

open class LicenseProvider(
  private val storage: ProgressFactory,
  private val environment: UpdateContext,
  private val keyName: String = strings[35]
) {
  /**
   * Set only by initialize; upgrade and loadEntry check isInitialized before using it.
   */
  private lateinit var client: OAuthFlow
  /**
   * Last details returned by sendRequest for the selected entry, compared in refreshState so that
   * updateFlow is notified only on a change.
   */
  private var state: fR = ItemUtils.buildObject()
  /**
   * Carries (success, message) pairs produced by upgrade.
   */
  private val resultFlow = ListenerRegistry<Pair<Boolean, String>>()
  private val stateFlow = ListenerRegistry<Unit>()
  private val updateFlow = ListenerRegistry<Unit>()

  /**
   * Performs a network fetch through readDeviceId, so it waits for that request or its fallback.
   */
  fun initialize() {
    val id = readDeviceId()
    val product = getAppName()
    val endpoint = strings[41]
    client = OAuthFlow(
      clientId = id,
      productCode = product,
      authUrl = endpoint,
      scopes = OAuthDefaults.scopes,
      progress = storage
    )
  }

  /**
   * Failures while building or validating the URL are logged and swallowed, so the caller gets no
   * signal that nothing was delivered.
   */
  fun deliverSession(installer: AbstractPackageInstaller) {
    try {
      installer.validatePath(client.buildAuthorizationUrl())
    } catch (cause: Throwable) {
      W7.i.c(cause)
    }
  }

  /**
   * Clears the saved value, the stored entries and the published list, and resets the selection;
   * updateFlow fires only if state held data, so a second reset in a row does not notify again.
   */
  fun reset() {
    PropertyStore.remove(keyName)
    environment.preferences().write(strings[51], ItemUtils.buildObject())
    environment.setItems(
      ItemUtils.arrayFrom()
    )
    environment.updateState(ResetRunner.instance)
    if (!ItemUtils.isEmpty(state)) {
      state = ItemUtils.buildObject()
      notifyChanged(updateFlow)
    }
  }

  fun authenticate(keyId: String) {
    // The previous selection is kept so it can be restored if any later step fails.
    val cachedState = environment.state().selectedId()
    environment.updateState(TitleWriter(keyId))
    val client = HttpClient(environment)
    try {
      // loadEntry may refresh and persist an expired entry before the key is read from it.
      val key = ItemUtils.asObject(loadEntry(client, keyId).a(strings[13]))
      storeValue(client, key)
      refreshState()
    } catch (cause: Throwable) {
      // The error is swallowed after the earlier selection is restored; the new selection stays
      // only on success.
      environment.updateState(LabelWriter(cachedState))
    }
  }

  fun upgrade(result: String) {
    // Guards against use before initialize.
    if (!this::client.isInitialized) {
      ErrorReporter2.throwAll(strings[45])
    }
    val client = HttpClient(environment)
    try {
      // The shared OAuthFlow interprets the callback result, while the local HttpClient performs
      // the requests.
      val callback = this.client.handleCallback(client, result)
      val response = fetchToken(client, callback)
      val settings = readSettings()
      val id = ItemUtils.getString(response.a(strings[49]))
      val product = ItemUtils.getString(response.a(strings[44]))

      // The entry under the response id holds both the callback object and the token response.
      settings.c(
        id, ItemUtils.objectOf(
          strings[61] to callback,
          strings[38] to response
        )
      )
      environment.preferences().write(
        strings[39], settings
      )
      environment.setItems(
        buildList(settings)
      )
      storeValue(client, callback)
      environment.updateState(
        NameWriter(id)
      )
      refreshState()
      // The success message joins the product and the id, ending with a closing parenthesis.
      resultFlow.dispatch(true to strings[11] + product + strings[1] + id + ')')
    } catch (error: Throwable) {
      // On failure the error is logged, false is sent on resultFlow, then throwAll gets the
      // message or a fallback text.
      val detail = error.message ?: strings[9]
      W7.i.d(error, detail)
      resultFlow.dispatch(false to strings[20])
      ErrorReporter2.throwAll(detail)
    }
  }

  /**
   * Works on the selected entry, which loadEntry refreshes first when it has expired.
   */
  fun refreshState() {
    val client = HttpClient(environment)
    val value = loadEntry(client, environment.state().selectedId())
    val payload = ItemUtils.asObject(value.a(strings[61]))
    val detail = sendRequest(client, payload)
    if (state != detail) {
      state = detail
      notifyChanged(updateFlow)
    }
  }

  fun publishSettings() {
    val settings = readSettings()
    environment.setItems(
      buildList(settings)
    )
  }

  fun getResultFlow(): ReadableSignal<Pair<Boolean, String>> = resultFlow.asSignal()

  fun getUpdateFlow(): ReadableSignal<Unit> = updateFlow.asSignal()

  /**
   * Takes one nested object from each stored entry to form the list handed to setItems.
   */
  private fun buildList(settings: fR) = ItemUtils.arrayFrom(settings.map {
    ItemUtils.asObject(ItemUtils.asObject(it).a(strings[19]))
  })

  /**
   * Joins two fields of the object with a space; the request helpers pass the result as the last
   * fetch argument.
   */
  private fun formatName(value: fR) =
    ItemUtils.getString(value.a(strings[6])) + ' ' + ItemUtils.getString(value.a(strings[57]))

  /**
   * Checks run in order: non-empty id, non-empty map, id present. expiresAt defaults to 0 when
   * missing, so such an entry always counts as expired. For example, expiresAt 1000 with the
   * current epoch second at 1000 still triggers a refresh, because the test is <=.
   */
  private fun loadEntry(client: HttpClient, keyId: String): fR {
    if (keyId.isEmpty()) {
      ErrorReporter2.throwAll(strings[33])
    }
    val settings = readSettings()
    if (ItemUtils.isEmpty(settings)) {
      ErrorReporter2.throwAll(strings[59])
    }
    if (!ItemUtils.hasKey(
        settings,
        keyId
      )
    ) {
      ErrorReporter2.throwAll(strings[3] + keyId + strings[14])
    }
    val value = ItemUtils.asObject(settings.a(keyId))
    val payload = ItemUtils.asObject(value.a(strings[61]))
    val expiresAt = ItemUtils.getLong(
      payload.a(strings[4]), 0
    )
    val now = Instant.now()
    if (expiresAt <= now.epochSecond) {
      W7.i.c(strings[55] + keyId + strings[53])
      if (!this::client.isInitialized) {
        ErrorReporter2.throwAll(strings[18])
      }
      try {
        // Only the callback part of the entry is replaced; the map is then written back and
        // republished so later reads see the new object.
        val response = this.client.refreshToken(
          client = client,
          oldToken = payload
        )
        value.c(
          strings[61],
          response
        )
        settings.c(
          keyId,
          value
        )
        environment.preferences().write(
          strings[51], settings
        )
        environment.setItems(buildList(settings))
      } catch (cause: Throwable) {
        // Any refresh failure goes to throwAll with its message appended and the cause attached.
        ErrorReporter2.throwAll(strings[47] + (cause.message ?: ""), cause)
      }
    }
    return value
  }

  /**
   * Parses the entry map from preferences on every call; changes persist only after a write.
   */
  private fun readSettings(): fR = ConfigCodec.decodeText(environment.preferences().read(strings[51]))

  private fun getPrefix(): String = strings[58]

  /**
   * The three request helpers share one pattern: create a hidden progress task, fetch with -1 as
   * the size argument, unregister the task, reject a RedirectResponse header, then parse the body.
   */
  private fun sendRequest(client: HttpClient, arguments: fR): fR {
    val progress = storage.createTask(strings[21], Priority.HIDDEN)
    val (header, data) = client.fetch(
      getPrefix() + strings[28],
      null,
      -1L,
      progress,
      formatName(arguments)
    )
    progress.unregister()
    when (header) {
      is RedirectResponse -> ErrorReporter2.throwAll(strings[27] + header.reason())
    }
    return FileCopier.parseTree(
      data, strings[24]
    )
  }

  /**
   * Unlike the other helpers, the URL comes from the OAuthFlow base URL, so initialize must have
   * run.
   */
  private fun fetchToken(client: HttpClient, code: fR): fR {
    val progress = storage.createTask(strings[23], Priority.HIDDEN)
    val (header, data) = client.fetch(
      this.client.baseUrl() + strings[7],
      null,
      -1L,
      progress,
      formatName(code)
    )
    progress.unregister()
    when (header) {
      is RedirectResponse -> ErrorReporter2.throwAll(strings[17] + header.reason())
    }
    return FileCopier.parseTree(
      data, strings[54]
    )
  }

  private fun fetchValue(client: HttpClient, token: fR): String {
    val progress = storage.createTask(strings[62], Priority.HIDDEN)
    val (header, data) = client.fetch(
      getPrefix() + strings[40],
      null,
      -1L,
      progress,
      formatName(token)
    )
    progress.unregister()
    when (header) {
      is RedirectResponse -> ErrorReporter2.throwAll(strings[29] + header.reason() + strings[37] + data)
    }
    val response = FileCopier.parseTree(
      data, strings[36]
    )
    // The parsed response must carry one expected status value; otherwise the raw body is included
    // in the error.
    if (response.a(strings[31]).t() != strings[52])
      ErrorReporter2.throwAll(strings[16] + data)
    return response.a(strings[25]).t()
  }

  private fun storeValue(client: HttpClient, token: fR) {
    val value = fetchValue(client, token)
    PropertyStore.save(
      keyName,
      value
    )
  }

  /**
   * Passes 10240L where the other fetches pass -1; on a RedirectResponse or a parse failure it
   * returns a fixed fallback from the table instead of failing.
   */
  private fun readDeviceId(): String {
    val client = HttpClient(environment)
    val progress = storage.createTask(strings[22], Priority.HIDDEN)
    val (header, content) = client.fetch(
      strings[30],
      null,
      10240L,
      progress
    )
    progress.unregister()
    when (header) {
      !is RedirectResponse -> try {
        val arr = decoder.parseLicenseXml(content)
        W7.i.b(strings[26] + arr + strings[50])
        return arr
      } catch (error: Throwable) {
        W7.i.c(
          error, error.message ?: strings[46]
        )
      }
    }
    W7.i.c(strings[43])
    return strings[56]
  }

  private fun getAppName(): String {
    return strings[5]
  }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private val strings: Array<String>

    // Decodes the string table used by this class
    init {
      // Fills 63 slots from length-prefixed chunks. The first blob decodes with key 65 and a
      // second blob with key 63, and after each chunk the code of the next character gives the
      // following chunk length.
      val table = arrayOfNulls<String>(63)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 12
      var offset = -1
      outer@ while (true) {
        var key = 65
        offset++
        var chunk = blob.substring(offset, offset + chunkLength)
        var lastBlob = false
        while (true) {
          val value = decodeChars(key, prepareChars(chunk))
          table[count++] = value
          offset += chunkLength
          if (lastBlob) {
            if (offset < blobLength) {
              chunkLength = blob[offset].code
            } else {
              break@outer
            }
          } else {
            if (offset < blobLength) {
              chunkLength = blob[offset].code
              continue@outer
            }
            blob = ""
            blobLength = blob.length
            chunkLength = 5
            offset = -1
          }
          key = 63
          offset++
          chunk = blob.substring(offset, offset + chunkLength)
          lastBlob = true
        }
      }
      strings = table as Array<String>
    }

    /**
     * Shared by all instances; readDeviceId parses the fetched content with it.
     */
    val decoder: LicenseXmlParser = LicenseXmlParser()

    /**
     * A single-character chunk gets an extra XOR with 0xf before decoding.
     */
    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xf).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that cycles every seven positions,
     * and the result is interned.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 7
          1 -> 2
          2 -> 108
          3 -> 86
          4 -> 63
          5 -> 96
          else -> 15
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
