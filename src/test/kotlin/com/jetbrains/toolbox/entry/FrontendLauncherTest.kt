/*
 * Checks that a second kernel can mirror a backend rhizome kernel over a Unix socket served by
 * FrontendLauncher. The backend kernel is created and served first, and one shared NoteEntity is
 * created before any client connects. The test then polls until the socket accepts, wraps the
 * channel in FrontendSocketTransport and FrontendRpcClient, and runs a rebase loop against
 * ToolboxRemoteKernel in a second kernel. Changes are made on each side and awaited on the other
 * within 30 seconds. The frontend kernel's context is handed out only after its loop has started.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.rebase.defaultInstructionSet
import fleet.kernel.rebase.shared
import fleet.kernel.rebase.withRebaseLoop
import fleet.kernel.waitForNotNull
import fleet.kernel.withTransactor
import fleet.kernel.rete.withRete
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.withService
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class FrontendLauncherTest {
  /**
   * A durable entity type with a single required text attribute; both kernels register it, so
   * notes created inside shared blocks can move between them.
   */
  class NoteEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<NoteEntity>(NoteEntity::class, ::NoteEntity) {
      /**
       * The String serializer is what lets the attribute's value be stored and sent between
       * kernels.
       */
      val TextAttr: Required<String> = requiredValue("text", String.serializer())
    }

    val text: String by TextAttr
  }

  @TempDir
  lateinit var dir: Path

  @Test
  fun `a frontend process mirrors the backend's shared entities over the frontend socket`() = runBlocking {
    // SupervisorJob keeps a failure in one launched child (the server or the frontend loop) from
    // cancelling the others; everything runs on Dispatchers.Default.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The same list is registered on both kernels; a type missing on one side could not be
    // mirrored there.
    val types = listOf<EntityType<*>>(NoteEntity, FrontendSettingsEntity)
    // The backend's store lives under dir/back; the result is the coroutine context in which that
    // kernel's change and query calls run.
    val backend = initializeKernel(scope, types, dir.resolve("back"))
    // The launcher gets a Koin instance whose only binding is a CoroutineScope built on the
    // backend kernel's context.
    val launcher = FrontendLauncher(koinApplication { modules(module { single<CoroutineScope> { CoroutineScope(backend) } }) }.koin)
    val socket = dir.resolve("f.sock")
    // serve runs until the scope is cancelled at the end of the test.
    scope.launch(backend) { launcher.serve(socket) }
    // The note exists before the frontend connects, so the first assertion checks the initial
    // state the frontend receives, not a later update.
    withContext(backend) { change { shared { NoteEntity.new { it[NoteEntity.TextAttr] = "before" } } } }

    // The backend listens once the socket is bound.
    val connection = withTimeout(30_000) {
      // Loops until a channel opens; runCatching turns a refused connect (file present, server not
      // yet accepting) into another 20 ms wait.
      var opened: SocketChannel? = null
      while (opened == null) {
        opened = if (Files.exists(socket)) runCatching { SocketChannel.open(UnixDomainSocketAddress.of(socket)) }.getOrNull() else null
        if (opened == null) delay(20)
      }
      opened
    }
    // The transport works on the already connected channel and runs in the test scope, so
    // cancelling the scope also ends its work.
    val transport = FrontendSocketTransport(connection, scope.coroutineContext)
    // JSON serialization on the client side, to be decoded by the launcher's server.
    val client = FrontendRpcClient(rpcClientConfig { serialization { json() } }, transport)
    // The frontend's kernel as Toolbox_services_frontend mirrors it (one kernel per process holds
    // the store's state flows, so this second one in the test's process is built without them).
    val frontendDeferred = CompletableDeferred<CoroutineContext>()
    scope.launch {
      // Types are registered in a transaction before rete and the rebase loop start, so incoming
      // entities are recognised.
      withTransactor { transactor ->
        transactor.changeSuspend { types.forEach { register(it) } }
        withRete {
          // The remote kernel wraps the RPC stub for ToolboxRhizomeRemoteKernelRpc obtained from
          // the client.
          withRebaseLoop(ToolboxRemoteKernel(client.withService<ToolboxRhizomeRemoteKernelRpc>(), this), defaultInstructionSet, true) {
            frontendDeferred.complete(coroutineContext.kernelCoroutineContext())
            // Keeps the loop alive until the scope is cancelled.
            awaitCancellation()
          }
        }
      }
    }
    // Fails after 30 seconds if the frontend never starts.
    val frontend = withTimeout(30_000) { frontendDeferred.await() }

    withTimeout(30_000) {
      // waitForNotNull retries until the frontend holds exactly one note, then returns its text.
      assertEquals("before", withContext(frontend) { waitForNotNull { NoteEntity.all().singleOrNull()?.text } })
      // single() also asserts that the backend still holds exactly one note.
      withContext(backend) { change { NoteEntity.all().single()[NoteEntity.TextAttr] = "after" } }
      // takeIf makes the wait continue until the changed text, not just any text, arrives.
      withContext(frontend) { waitForNotNull { NoteEntity.all().singleOrNull()?.text?.takeIf { it == "after" } } }
      // Created inside shared on the frontend, so it must travel back to the backend.
      withContext(frontend) { change { shared { NoteEntity.new { it[NoteEntity.TextAttr] = "from the frontend" } } } }
      // There are now two notes, so the wait uses the predicate form of singleOrNull, which
      // matches only the new one.
      withContext(backend) { waitForNotNull { NoteEntity.all().singleOrNull { it.text == "from the frontend" } } }
    }
    // The transport is closed before the scope is cancelled, so the socket is shut down while the
    // server coroutine still runs.
    transport.close()
    scope.cancel()
  }
}
