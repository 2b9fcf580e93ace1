// Stand-in for the maker's fleet.kernel.rete: live queries over the DB (each, query, operators) and their consumers (launchOnEach, collect, flows), written from the project's call sites.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.ReadSet
import com.jetbrains.rhizomedb.exists
import fleet.kernel.dbFlow
import fleet.kernel.readAsOf
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** A query can no longer match: an entity it reads was deleted. Cancels what waited on the match. */
class UnsatisfiedMatchException(val reason: String, cause: Throwable? = null) : CancellationException(reason) {
  init {
    if (cause != null) initCause(cause)
  }
}

/** The live-query engine of a context: the DBs queries follow and the scope of its watchers. */
class Rete internal constructor(val dbState: StateFlow<DB>, internal val scope: CoroutineScope) : CoroutineContext.Element {
  companion object : CoroutineContext.Key<Rete>

  override val key: CoroutineContext.Key<*> get() = Rete
}

/** Runs [body] with a [Rete] over the context's DB in its context. */
suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val reteScope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  val rete = Rete(coroutineContext.dbFlow(), reteScope)
  try {
    withContext(rete) { body() }
  } finally {
    reteScope.cancel()
  }
}

/**
 * A live set of values: [producer] reads the DB bound to the thread and is evaluated again for
 * each new DB that changes what its last evaluation read. [K] is a marker only.
 */
class Query<out K, out T> internal constructor(internal val producer: () -> Collection<T>)

/** The latest value of a [Query.tokensFlow]: [value] entered the result ([added]) or left it. */
class Token<out T>(val added: Boolean, val value: T) {
  override fun toString(): String = "Token(${if (added) "+" else "-"}$value)"
}

/** The query's results, once per DB that changes them. */
internal fun <T> Query<*, T>.results(): Flow<List<T>> = flow {
  var reads: ReadSet? = null
  currentCoroutineContext().dbFlow().collect { db ->
    if (reads?.changedIn(db) == false) return@collect
    val next = ReadSet(db)
    reads = next
    emit(readAsOf(next) { producer().distinct() })
  }
}.distinctUntilChanged()

// ---- sources ----

fun <E : Entity> each(type: EntityType<E>): Query<Nothing, E> = Query { type.all() }

@JvmName("eachOf")
fun <E : Entity> EntityType<E>.each(): Query<Nothing, E> = each(this)

fun <T> query(read: () -> T): Query<Nothing, T> = Query { listOf(read()) }

fun <T> queryMany(read: () -> Iterable<T>): Query<Nothing, T> = Query { read().toList() }

/** The entity while it exists; reading it after deletion ends the match. */
fun <E : Entity> E.asQuery(): Query<Nothing, E> = Query {
  if (!exists()) throw UnsatisfiedMatchException("entity $eid does not exist")
  listOf(this)
}

// ---- operators ----

fun <T> Query<*, T>.filter(predicate: (T) -> Boolean): Query<Nothing, T> = Query { producer().filter(predicate) }

fun <T, R> Query<*, T>.map(transform: (T) -> R): Query<Nothing, R> = Query { producer().map(transform) }

@JvmName("mapOf")
fun <T, R> map(query: Query<*, T>, transform: (T) -> R): Query<Nothing, R> = query.map(transform)

fun <T, R : Any> Query<*, T>.mapNotNull(transform: (T) -> R?): Query<Nothing, R> = Query { producer().mapNotNull(transform) }

inline fun <reified R> Query<*, *>.filterIsInstance(): Query<Nothing, R> = filterIsInstanceOf(R::class.java)

@PublishedApi
internal fun <R> Query<*, *>.filterIsInstanceOf(cls: Class<R>): Query<Nothing, R> =
  Query { producer().filter { cls.isInstance(it) }.map { cls.cast(it) } }

fun <T> Query<*, T>.filterMaybe(predicate: (T) -> Boolean): Query<Nothing, T> = filter(predicate)

fun <T : Any> Query<*, T?>.filterNotNullMaybe(): Query<Nothing, T> = Query { producer().filterNotNull() }

fun <T, R : Any> Query<*, T>.mapNotNullMaybe(transform: (T) -> R?): Query<Nothing, R> = mapNotNull(transform)

// ---- consumers ----

/**
 * Starts one coroutine per value of the query, cancelled (with [UnsatisfiedMatchException]) when
 * the value leaves the result. Runs until cancelled, or until the query itself stops matching.
 */
suspend fun <T> Query<*, T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val jobs = LinkedHashMap<T, Job>()
  results().collect { current ->
    val present = current.toHashSet()
    val iterator = jobs.entries.iterator()
    while (iterator.hasNext()) {
      val (value, job) = iterator.next()
      if (value !in present) {
        job.cancel(UnsatisfiedMatchException("$value no longer matches"))
        iterator.remove()
      }
    }
    for (value in current) {
      if (value !in jobs) jobs[value] = launch { body(value) }
    }
  }
  awaitCancellation()
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<*, T>, body: suspend CoroutineScope.(T) -> Unit): Nothing = query.launchOnEach(body)

/** Each value as it enters the query's result, in order. */
fun <T> Query<*, T>.asValuesFlow(): Flow<T> = flow {
  var previous: Set<T> = emptySet()
  results().collect { current ->
    for (value in current) if (value !in previous) emit(value)
    previous = current.toSet()
  }
}

@JvmName("asValuesFlowOf")
fun <T> asValuesFlow(query: Query<*, T>): Flow<T> = query.asValuesFlow()

/** Each value entering ([Token.added]) and leaving the query's result. */
fun <T> Query<*, T>.tokensFlow(): Flow<Token<T>> = flow {
  var previous: List<T> = emptyList()
  results().collect { current ->
    val now = current.toHashSet()
    for (value in previous) if (value !in now) emit(Token(false, value))
    val before = previous.toHashSet()
    for (value in current) if (value !in before) emit(Token(true, value))
    previous = current
  }
}

/**
 * Hands each value entering the query's result to [collector], one at a time; the collector's work for a
 * value is cancelled when the value leaves the result. Runs until cancelled.
 */
suspend fun <T> Query<*, T>.collect(collector: FlowCollector<T>): Nothing {
  val turn = Mutex()
  launchOnEach { value -> turn.withLock { collector.emit(value) } }
}

@JvmName("collectOf")
suspend fun <T> collect(query: Query<*, T>, collector: FlowCollector<T>): Nothing = query.collect(collector)

/** Like [collect], cancelling the previous [block] when a new value comes. */
suspend fun <T> Query<*, T>.collectLatest(block: suspend (T) -> Unit): Nothing {
  asValuesFlow().collectLatest(block)
  awaitCancellation()
}

/** The first value in the query's result that satisfies [predicate], waiting for it if need be. */
suspend fun <T> Query<*, T>.first(predicate: (T) -> Boolean = { true }): T {
  val found = currentCoroutineContext().dbFlow().mapNotNull { db ->
    readAsOf(db) { producer().filter(predicate).takeIf { it.isNotEmpty() } }
  }.first()
  return found.first()
}
