// Stand-in for the maker's fleet.kernel.rebase: the shared partition mirrored between a backend kernel and a frontend kernel (snapshot, vector clock, broadcasts one way, transactions the other), written from the project's call sites.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entityByUid
import com.jetbrains.rhizomedb.Change
import fleet.kernel.DurableSnapshot
import fleet.kernel.DurableSnapshotWithPartitions
import fleet.kernel.SharedPart
import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.encodeEntity
import fleet.kernel.loadSnapshot
import fleet.kernel.timestamp
import fleet.kernel.transactor
import fleet.util.UID
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A stream handed from one kernel to the other. */
class KernelStream<T>(private val flow: Flow<T>) {
  fun toFlow(): Flow<T> = flow
}

fun <T> ReceiveChannel<T>.asKernelStream(): KernelStream<T> = KernelStream(consumeAsFlow())

fun <T> Flow<T>.asKernelStream(): KernelStream<T> = KernelStream(this)

/** The backend as a frontend sees it. */
interface RemoteKernel {
  /** The shared entities now, the backend's clock, then every later shared change. */
  suspend fun subscribe(author: UID?): Subscription

  /** Applies the frontend's transactions, in order, until the channel closes. */
  suspend fun transact(frontendTxs: ReceiveChannel<Transaction>)

  class Subscription(
    val snapshot: KernelStream<DurableSnapshot.DurableEntity>,
    val vectorClock: Map<UID, Long>,
    val txs: KernelStream<Broadcast>,
  )

  /** One backend transaction's effect on the shared partition. */
  @Serializable
  data class Broadcast(
    val author: UID?,
    val transactionId: String?,
    val clock: Map<UID, Long>,
    val upserts: List<DurableSnapshot.DurableEntity>,
    val deletes: List<String>,
  )
}

/** A frontend transaction: the shared entities it wrote and the ones it deleted. */
@Serializable
data class Transaction(
  val id: String,
  val author: UID?,
  val upserts: List<DurableSnapshot.DurableEntity>,
  val deletes: List<String>,
)

/** How transactions are encoded between the kernels. */
class InstructionSet internal constructor() {
  fun decoder(): InstructionDecoder = InstructionDecoder(this)
}

class InstructionDecoder internal constructor(val instructionSet: InstructionSet)

val defaultInstructionSet: InstructionSet = InstructionSet()

/** Marks the transactor that owns the shared partition. */
class LeaderTransactorMiddleware : TransactorMiddleware

/** Unique attributes are enforced on every write (the store always does). */
object UniquenessEnforcingMiddleware : TransactorMiddleware

fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = withDefaultPart(SharedPart, body)

@JvmName("sharedIn")
context(cs: ChangeScope)
fun <T> shared(body: ChangeScope.() -> T): T = cs.shared(body)

/** The workspace clock: which transactor leads and since when. */
internal class WorkspaceClockEntity(override val eid: EID) : Entity {
  companion object : EntityType<WorkspaceClockEntity>(WorkspaceClockEntity::class, ::WorkspaceClockEntity) {
    val leaderAttr = requiredValue("leader", String.serializer(), Indexing.UNIQUE)
    val startedAttr = requiredValue("started", Long.serializer())
  }
}

/** Starts the workspace clock of this kernel (once). */
fun ChangeScope.initWorkspaceClock() {
  register(WorkspaceClockEntity)
  if (WorkspaceClockEntity.all().isNotEmpty()) return
  with(WorkspaceClockEntity) {
    new {
      it[leaderAttr] = UUID.randomUUID().toString()
      it[startedAttr] = System.currentTimeMillis()
    }
  }
}

// ---------------------------------------------------------------------------------------------
// The backend side

/** In a change's meta: the frontend author and transaction it was applied for. */
private object OriginKey

/** In a change's meta: applied from the backend's broadcast, not to be sent back. */
private object RemoteKey

/** The shared-partition part of a transaction. */
private fun sharedPart(change: Change): Pair<List<DurableSnapshot.DurableEntity>, List<String>> {
  val upserts = ArrayList<DurableSnapshot.DurableEntity>()
  val deletes = ArrayList<String>()
  for (eid in change.novelty.mapTo(LinkedHashSet()) { it.eid }) {
    val now = change.dbAfter.record(eid)
    val was = change.dbBefore.record(eid)
    when {
      now != null && now.partition == SharedPart && now.type !== EntityType -> upserts += encodeEntity(change.dbAfter, now)
      now == null && was != null && was.partition == SharedPart && was.type !== EntityType -> deletes += was.uid
    }
  }
  return upserts to deletes
}

/** The shared entities of [db], as the mirror sends them. */
private fun sharedEntities(db: DB): List<DurableSnapshot.DurableEntity> =
  db.records().filter { it.partition == SharedPart && it.type !== EntityType }.map { encodeEntity(db, it) }

/** Upserts and deletes shared entities by uid (the last writer wins). */
private fun ChangeScope.applyShared(upserts: List<DurableSnapshot.DurableEntity>, deletes: List<String>) {
  for (uid in deletes) entityByUid(uid)?.delete()
  loadSnapshot(DurableSnapshotWithPartitions(mapOf(SharedPart to DurableSnapshot(upserts))), null, updateExisting = true)
}

/** The backend's side of the mirror, over its [transactor]. */
class RemoteKernelImpl(
  private val transactor: Transactor,
  private val coroutineScope: CoroutineScope,
  @Suppress("unused") private val decoder: InstructionDecoder,
) : RemoteKernel {
  override suspend fun subscribe(author: UID?): RemoteKernel.Subscription {
    val events = Channel<SubscriptionEvent>(Channel.UNLIMITED)
    val job = coroutineScope.launch { transactor.log.collect { events.send(it) } }
    // The log starts with the DB the subscription starts from; later events follow it.
    val first = events.receive() as SubscriptionEvent.First
    val txs = flow {
      try {
        for (event in events) {
          if (event !is SubscriptionEvent.Next) continue
          val (upserts, deletes) = sharedPart(event.change)
          if (upserts.isEmpty() && deletes.isEmpty()) continue
          @Suppress("UNCHECKED_CAST")
          val origin = event.change.meta[OriginKey] as Pair<UID?, String>?
          if (author != null && origin?.first == author) continue
          emit(RemoteKernel.Broadcast(origin?.first, origin?.second, mapOf(transactor.author to event.db.timestamp), upserts, deletes))
        }
      } finally {
        job.cancel()
      }
    }
    return RemoteKernel.Subscription(
      sharedEntities(first.db).asFlow().asKernelStream(),
      mapOf(transactor.author to first.db.timestamp),
      txs.asKernelStream(),
    )
  }

  override suspend fun transact(frontendTxs: ReceiveChannel<Transaction>) {
    for (tx in frontendTxs) {
      transactor.transact {
        meta[OriginKey] = (tx.author to tx.id)
        applyShared(tx.upserts, tx.deletes)
      }
    }
  }
}

// ---------------------------------------------------------------------------------------------
// The frontend side

/**
 * Mirrors [remoteKernel]'s shared partition into this context's transactor while [body] runs:
 * loads the snapshot, applies the backend's broadcasts and sends the local shared changes back.
 */
suspend fun <T> withRebaseLoop(
  remoteKernel: RemoteKernel,
  @Suppress("UNUSED_PARAMETER") instructionSet: InstructionSet,
  @Suppress("UNUSED_PARAMETER") leader: Boolean,
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  val transactor = coroutineContext.transactor
  val author = transactor.author
  val subscription = remoteKernel.subscribe(author)
  val snapshot = subscription.snapshot.toFlow().toList()
  transactor.transact {
    meta[RemoteKey] = true
    loadSnapshot(DurableSnapshotWithPartitions(mapOf(SharedPart to DurableSnapshot(snapshot))), null)
  }
  val outgoing = Channel<Transaction>(Channel.UNLIMITED)
  val sender = launch { remoteKernel.transact(outgoing) }
  // Started at once, so that no local change made by body escapes the log subscription.
  val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
    transactor.log.collect { event ->
      if (event !is SubscriptionEvent.Next || event.change.meta[RemoteKey] == true) return@collect
      val (upserts, deletes) = sharedPart(event.change)
      if (upserts.isNotEmpty() || deletes.isNotEmpty()) {
        outgoing.send(Transaction(UUID.randomUUID().toString(), author, upserts, deletes))
      }
    }
  }
  val receiver = launch {
    subscription.txs.toFlow().collect { broadcast ->
      transactor.transact {
        meta[RemoteKey] = true
        applyShared(broadcast.upserts, broadcast.deletes)
      }
    }
  }
  try {
    body()
  } finally {
    receiver.cancel()
    watcher.cancel()
    outgoing.close()
    sender.cancel()
  }
}
