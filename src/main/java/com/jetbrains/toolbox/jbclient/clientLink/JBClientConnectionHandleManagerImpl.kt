/*
 * Creates client connection handles, keeps them in a concurrent map keyed by uid, and holds off
 * app restarts while each connection stays open. Each new handle gets a 30-second timeout and is
 * registered at once. A coroutine then blocks restarts until the handle closes, re-enables them
 * and drops the entry. Lookups go by uid, or by the "fp" fragment parameter of each handle's
 * current join link.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.JBClientManagerImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path

class JBClientConnectionHandleManagerImpl(
  private val clientManager: JBClientManager,
  private val clock: TimeSource,
  private val processRunner: ProcessRunner,
  private val logPath: Path,
  internal val appRestartInhibitor: AppRestartInhibitor,
  private val coroutineScope: CoroutineScope,
) : JBClientConnectionHandleManager {

  companion object {
    private val TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
  }

  private val knownClients = ConcurrentHashMap<String, JBClientConnectionHandle>()

  override fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle {
    // Throws IllegalArgumentException for client builds older than the one supporting a process
    // per connection.
    require(info.version.build >= JBClientManagerImpl.ClientVersionWithProcessPerConnectionSupport)
    val clientHandle = JBClientConnectionHandleImpl(
      info.uid,
      info.localAgentConnectionUri,
      info.backendConnectionUri,
      info.version,
      clientManager,
      coroutineScope,
      TIMEOUT,
      clock,
      processRunner,
      logPath,
    )
    // Replaces any handle already stored under this uid; the older handle's coroutine later
    // removes only itself.
    registerClientHandle(info.uid, clientHandle)
    return clientHandle
  }

  override fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle? {
    if (fingerprint == null) return null
    knownClients.forEach {
      // The first match in map iteration order wins; with no match or an empty map the result is
      // null.
      if ((it.value.currentJoinLink.parseFragment()["fp"]) == fingerprint) {
        return it.value
      }
    }

    return null
  }

  private fun registerClientHandle(uid: String, handle: JBClientConnectionHandle) {
    knownClients[uid] = handle

    // Block app restarts until the connection closes, then forget the handle.
    coroutineScope.launch {
      val blocker = AppRestartInhibitor.BlockOwner.ActiveConnection(handle)
      try {
        appRestartInhibitor.preventRestart(blocker)
        handle.awaitClose()
      } finally {
        // The finally block also runs on cancellation or if awaitClose throws, so the blocker is
        // released.
        appRestartInhibitor.enableRestart(blocker)
        unregisterClientHandle(uid, handle)
      }
    }
  }

  internal fun unregisterClientHandle(uid: String, handle: JBClientConnectionHandle) {
    // Only this very handle is removed, so a newer handle under the same uid stays registered.
    knownClients.remove(uid, handle)
  }

  override fun getConnectionHandle(uid: String?): JBClientConnectionHandle? {
    // ConcurrentHashMap rejects null keys, so a null uid returns early.
    if (uid == null) return null
    return knownClients[uid]
  }
}
