// Stand-in for the maker's fleet.kernel: coroutines bound to entities (useEntity, withEntities, onDispose), waiting on the DB and the shared partition, written from the project's call sites.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.asOf
import fleet.kernel.rete.Rete
import fleet.kernel.rete.UnsatisfiedMatchException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The DBs this context reads, as they come. */
internal fun CoroutineContext.dbFlow(): StateFlow<DB> =
  (this[DbSource.ContextElement]?.dbSource as? FlowDbSource)?.flow
    ?: this[Rete]?.dbState
    ?: transactor.dbState

/** Reads [read] against [db]; a read of a deleted entity means the match can't hold any more. */
internal fun <T> readAsOf(db: Q, read: () -> T): T =
  try {
    asOf(db, read)
  } catch (e: EntityDoesNotExistException) {
    throw UnsatisfiedMatchException("entity ${e.eid} was deleted", e)
  }

/** Suspends until [condition], read against the latest DB, holds. */
suspend fun waitFor(condition: () -> Boolean) {
  currentCoroutineContext().dbFlow().first { db -> readAsOf(db, condition) }
}

/** Suspends until [read], read against the latest DB, gives a value. */
suspend fun <T : Any> waitForNotNull(read: () -> T?): T =
  currentCoroutineContext().dbFlow().mapNotNull { db -> readAsOf(db, read) }.first()

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeout: Duration, read: () -> T?): T? =
  withTimeoutOrNull(timeout) { waitForNotNull(read) }

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMillis: Long, read: () -> T?): T? =
  waitForNotNullWithTimeoutOrNull(timeoutMillis.milliseconds, read)

/**
 * Runs [body] while every one of [entities] exists; when one is deleted, [body] is cancelled and
 * [UnsatisfiedMatchException] is thrown.
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val flow = coroutineContext.dbFlow()
  fun gone(db: DB): Entity? = entities.firstOrNull { db.record(it.eid) == null }
  gone(flow.value)?.let { throw UnsatisfiedMatchException("entity ${it.eid} does not exist") }
  val result = async { body() }
  val watcher = launch {
    val db = flow.first { gone(it) != null }
    result.cancel(UnsatisfiedMatchException("entity ${gone(db)?.eid} was deleted"))
  }
  try {
    result.await()
  } finally {
    watcher.cancel()
  }
}

/**
 * Runs [body] with [entity] while it exists (see [withEntities]) and deletes the entity when
 * [body] ends, however it ends.
 */
suspend fun <E : Entity, T> useEntity(entity: E, body: suspend CoroutineScope.(E) -> T): T {
  try {
    return withEntities(entity) { body(entity) }
  } finally {
    withContext(NonCancellable) {
      currentCoroutineContext().transactor.transact {
        if (mutableExists(entity)) entity.delete()
      }
    }
  }
}

@JvmName("useThisEntity")
suspend fun <E : Entity, T> E.useEntity(body: suspend CoroutineScope.(E) -> T): T = useEntity(this, body)

private fun mutableExists(entity: Entity): Boolean = com.jetbrains.rhizomedb.recordOf(entity) != null

/** Runs [action] once [entity] is deleted (at once if it is gone already), unless the handle is disposed first. */
fun onDispose(entity: Entity, rete: Rete, action: () -> Unit): DisposableHandle {
  val job = rete.scope.launch {
    rete.dbState.first { it.record(entity.eid) == null }
    action()
  }
  return DisposableHandle { job.cancel() }
}

@JvmName("onThisDispose")
fun Entity.onDispose(rete: Rete, action: () -> Unit): DisposableHandle = onDispose(this, rete, action)

/** Runs [body] so that the entities it creates go to the shared (replicated) partition. */
fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = withDefaultPart(SharedPart, body)

@JvmName("sharedIn")
context(cs: ChangeScope)
fun <T> shared(body: ChangeScope.() -> T): T = cs.shared(body)
