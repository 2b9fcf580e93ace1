/*
 * Starts a database kernel. It creates a transactor, registers the given entity types and sets up
 * the clocks in one transaction, then adds storage backed by db.json and a Rete before running the
 * caller's block. initializeKernel launches this work in the given scope and blocks until the
 * inner block publishes the kernel's context. The kernel then stays alive until that scope is
 * cancelled.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ex.rhizome.withSafelySerializedStorage
import fleet.kernel.DbSource
import fleet.kernel.StorageKey
import fleet.kernel.transactor
import fleet.kernel.withTransactor
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rebase.UniquenessEnforcingMiddleware
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.rete.Rete
import fleet.kernel.rete.withRete
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

val toolboxStorageKey = StorageKey("toolbox")

/**
 * The !! calls throw if the Rete or DbSource element is absent, so this works only inside withRete
 * and the storage setup.
 */
fun CoroutineContext.kernelCoroutineContext(): CoroutineContext =
  this.transactor + this[Rete]!! + this[DbSource.ContextElement]!!

suspend fun withInitializedKernel(
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  clock: Clock,
  mirrored: Boolean = false,
  block: suspend CoroutineScope.() -> Unit,
) {
  val partition = 4
  withTransactor(
    LeaderTransactorMiddleware().plus(UniquenessEnforcingMiddleware),
    partition = partition
  ) { transactor ->
    transactor.changeSuspend {
      initWorkspaceClock()
      // Registration runs in the same transaction as the clock setup, before storage and the Rete
      // are attached.
      entityTypes.forEach { entityType -> register(entityType) }
      // A mirrored kernel (the frontend's) gets the shared wall clock from the kernel it mirrors.
      if (!mirrored) WallClockEntity.create(clock)
    }
    withSafelySerializedStorage(
      configPath.resolve("db.json"),
      toolboxStorageKey) {
      withRete {
        RhizomeStateFlowFactory.init(coroutineContext.kernelCoroutineContext())
        try {
          block()
        } finally {
          // The reset runs even when block throws or is cancelled, so the factory does not keep
          // the context of a kernel that has ended.
          RhizomeStateFlowFactory.reset()
        }
      }
    }
  }
}

fun initializeKernel(
  scope: CoroutineScope,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  extraBlock: suspend (CoroutineScope, suspend CoroutineScope.() -> Unit) -> Unit = { scope, block -> block(scope) },
): CoroutineContext = initializeKernel(scope, false, entityTypes, configPath, extraBlock)

/**
 * [mirrored]: the kernel mirrors the shared entities of another one (the frontend process's kernel
 * mirrors the backend's through [extraBlock]), so it creates no shared entities of its own.
 */
fun initializeKernel(
  scope: CoroutineScope,
  mirrored: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  extraBlock: suspend (CoroutineScope, suspend CoroutineScope.() -> Unit) -> Unit = { scope, block -> block(scope) },
): CoroutineContext {
  val kernelContextDeferred = CompletableDeferred<CoroutineContext>()
  scope.launch {
    withInitializedKernel(entityTypes, configPath, Clock.System, mirrored) {
      extraBlock(this) {
        // The SupervisorJob is a child of the kernel coroutine's job, so work launched in the
        // returned context is cancelled with the kernel.
        kernelContextDeferred.complete(coroutineContext.kernelCoroutineContext() + SupervisorJob(coroutineContext.job))
        // Keeps the kernel alive until the launching scope is cancelled.
        awaitCancellation()
      }
    }
  }
  // This blocks the calling thread, and it returns only once extraBlock has invoked the block it
  // is given.
  return runBlocking {
    kernelContextDeferred.await()
  }
}
