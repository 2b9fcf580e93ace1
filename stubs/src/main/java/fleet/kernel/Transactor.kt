// Stand-in for the maker's fleet.kernel: the transactor (serialised transactions, the DB state flow, the log of changes) and its coroutine context elements, written from the project's call sites.
package fleet.kernel

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityRecord
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.transactOver
import fleet.util.UID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/** Where new entities go unless a transaction says otherwise; [shared] ones are replicated to a frontend. */
const val SharedPart: Int = 0

/** An event of [Transactor.log]. */
sealed class SubscriptionEvent {
  /** The DB when the subscription started. */
  class First(val db: DB) : SubscriptionEvent()

  /** One transaction: the DB after it and what it changed. */
  class Next(val db: DB, val change: Change) : SubscriptionEvent()

  /** The DB was replaced as a whole (a frontend re-reading the backend's snapshot). */
  class Reset(val db: DB) : SubscriptionEvent()
}

/** Something that hands out the latest DB. */
interface DbSource {
  val latest: DB
  val name: String

  /** Binds [dbSource]'s latest DB to every thread the coroutine runs on. */
  class ContextElement(val dbSource: DbSource) : ThreadContextElement<DbContext<*>?> {
    companion object : CoroutineContext.Key<ContextElement>

    override val key: CoroutineContext.Key<*> get() = ContextElement

    override fun updateThreadContext(context: CoroutineContext): DbContext<*>? {
      val old = DbContext.threadLocal.get()
      // The fallback that follows this same source (the Compose bridge's read-tracking one) is bound where there is one.
      DbContext.threadLocal.set(DbContext.fallback?.takeIf { it.dbSource === dbSource } ?: dbSource.boundContext())
      return old
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: DbContext<*>?) {
      DbContext.threadLocal.set(oldState)
    }
  }
}

/** The DB context that reads [this] source's latest DB at each read. */
fun DbSource.boundContext(): DbContext<Q> = DbContext(LatestQ(this), null, this)

private class LatestQ(private val source: DbSource) : Q {
  override fun record(eid: EID): EntityRecord? = source.latest.record(eid)
  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> = source.latest.lookup(attribute, value)
  override fun entitiesOfType(type: EntityType<*>): Set<EID> = source.latest.entitiesOfType(type)
  override fun records(): Collection<EntityRecord> = source.latest.records()
}

/** A source following a state flow of DBs. */
class FlowDbSource(val flow: StateFlow<DB>, override val name: String) : DbSource {
  override val latest: DB get() = flow.value
  override fun toString(): String = "FlowDbSource($name)"
}

/** Hooks around a transactor's transactions. */
interface TransactorMiddleware {
  operator fun plus(other: TransactorMiddleware): TransactorMiddleware = CompositeMiddleware(listOf(this, other))

  /** Runs one transaction body; [next] runs it for real. */
  fun <T> performChange(scope: ChangeScope, next: ChangeScope.() -> T): T = scope.next()
}

private class CompositeMiddleware(val parts: List<TransactorMiddleware>) : TransactorMiddleware {
  override fun plus(other: TransactorMiddleware): TransactorMiddleware = CompositeMiddleware(parts + other)

  override fun <T> performChange(scope: ChangeScope, next: ChangeScope.() -> T): T =
    parts.foldRight(next) { middleware, inner -> { middleware.performChange(this, inner) } }.invoke(scope)
}

/**
 * Runs transactions one at a time against the latest DB and publishes each result: [dbState]
 * follows every commit, [log] tells each subscriber about every commit in order.
 */
class Transactor internal constructor(
  private val middleware: TransactorMiddleware,
  val defaultPartition: Int,
  initial: DB,
  val author: UID = UID.random(),
) : CoroutineContext.Element {
  companion object : CoroutineContext.Key<Transactor>

  override val key: CoroutineContext.Key<*> get() = Transactor

  private val lock = ReentrantLock()
  private val state = MutableStateFlow(initial)
  private val subscribers = CopyOnWriteArrayList<Channel<SubscriptionEvent>>()
  private val deferredOnThisThread = ThreadLocal<ArrayDeque<() -> Unit>?>()

  /** The number of transactions committed here; the frontend mirror's vector clock counts them. */
  @Volatile
  var committed: Long = 0
    private set

  val dbState: StateFlow<DB> get() = state
  val dbSource: DbSource = FlowDbSource(state, "transactor")

  /** [SubscriptionEvent.First] with the current DB, then one [SubscriptionEvent.Next] per commit. */
  val log: Flow<SubscriptionEvent>
    get() = flow {
      val channel = Channel<SubscriptionEvent>(Channel.UNLIMITED)
      lock.withLock {
        channel.trySend(SubscriptionEvent.First(state.value))
        subscribers += channel
      }
      try {
        for (event in channel) emit(event)
      } finally {
        subscribers -= channel
      }
    }

  /**
   * Runs [block] as one transaction and returns its value and change. A transaction started from
   * inside another one on the same thread is refused; use [changeAsync] there.
   */
  fun <T> transact(block: ChangeScope.() -> T): Pair<T, Change> {
    check(!lock.isHeldByCurrentThread) { "a transaction can't run inside another one; use changeAsync" }
    val pending = ArrayDeque<() -> Unit>()
    val result = lock.withLock {
      deferredOnThisThread.set(pending)
      try {
        val (value, after, change) = transactOver(state.value, defaultPartition, author.id) {
          middleware.performChange(this, block)
        }
        committed++
        state.value = after
        val event = SubscriptionEvent.Next(after, change)
        subscribers.forEach { it.trySend(event) }
        value to change
      } finally {
        deferredOnThisThread.set(null)
      }
    }
    // The body's effects run once the new DB is published, then the transactions that the body
    // started asynchronously, in order.
    result.second.effects.forEach { it() }
    while (pending.isNotEmpty()) pending.removeFirst().invoke()
    return result
  }

  /** Replaces the whole DB (a frontend mirror taking a new snapshot). */
  internal fun reset(db: DB) {
    lock.withLock {
      state.value = db
      val event = SubscriptionEvent.Reset(db)
      subscribers.forEach { it.trySend(event) }
    }
  }

  /** Runs [block] as a transaction without suspending; the result tells when and how it ended. */
  fun changeAsync(block: ChangeScope.() -> Unit): Deferred<Change> {
    val result = CompletableDeferred<Change>()
    val run = {
      try {
        result.complete(transact(block).second)
      } catch (e: Throwable) {
        result.completeExceptionally(e)
      }
      Unit
    }
    val pending = if (lock.isHeldByCurrentThread) deferredOnThisThread.get() else null
    if (pending != null) pending.addLast(run) else run()
    return result
  }

  suspend fun changeSuspend(block: ChangeScope.() -> Unit): Change = transact(block).second

  override fun toString(): String = "Transactor($author)"
}

fun Transactor.changeAsync(block: ChangeScope.() -> Unit): Deferred<Change> = this.changeAsync(block)

/** The transactor of the running kernel, for contexts that name none (UI callbacks and the like). */
@Volatile
internal var kernelTransactor: Transactor? = null

/** The transactor of this context. */
val CoroutineContext.transactor: Transactor
  get() = this[Transactor] ?: kernelTransactor ?: throw IllegalStateException("No transactor in the coroutine context")

suspend fun transactor(): Transactor = currentCoroutineContext().transactor

/** The DB source of this context (the transactor's unless the context names another). */
val CoroutineContext.dbSource: DbSource
  get() = this[DbSource.ContextElement]?.dbSource ?: transactor.dbSource

/** Runs [block] as a transaction of the current coroutine's transactor and returns its value. */
suspend fun <T> change(block: ChangeScope.() -> T): T = currentCoroutineContext().transactor.transact(block).first

/** The commit counter of the DB: later snapshots have larger timestamps. */
val DB.timestamp: Long get() = ts

/**
 * Starts a transactor (new entities go to [partition]), runs [body] in a context holding it and
 * its DB source, and stops it when [body] ends.
 */
suspend fun <T> withTransactor(
  middleware: TransactorMiddleware = object : TransactorMiddleware {},
  partition: Int = SharedPart,
  body: suspend CoroutineScope.(Transactor) -> T,
): T {
  val transactor = Transactor(middleware, partition, DB.empty())
  val fallback = transactor.dbSource.boundContext()
  val installed = kernelTransactor == null
  if (installed) {
    kernelTransactor = transactor
    if (DbContext.fallback == null) DbContext.fallback = fallback
  }
  try {
    return withContext(transactor + DbSource.ContextElement(transactor.dbSource)) {
      coroutineScope { body(transactor) }
    }
  } finally {
    if (installed) {
      kernelTransactor = null
      if (DbContext.fallback === fallback) DbContext.fallback = null
    }
  }
}
