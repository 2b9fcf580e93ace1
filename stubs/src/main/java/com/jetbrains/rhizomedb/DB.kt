// Stand-in for the maker's entity store (com.jetbrains.rhizomedb): immutable DB snapshots, the thread-bound read context and read tracking, written from the project's call sites.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.serialization.json.Json

/** One entity's values in one snapshot. Ref values hold the target's id; many-values hold a set. */
class EntityRecord internal constructor(
  val eid: EID,
  val type: EntityType<*>,
  val instance: Entity,
  internal val values: PersistentMap<Attributes<*>.Attribute<*>, Any>,
  val partition: Int,
  /** Stable across restarts (durable entities keep it in storage). */
  val uid: String,
) {
  internal fun copy(values: PersistentMap<Attributes<*>.Attribute<*>, Any> = this.values) =
    EntityRecord(eid, type, instance, values, partition, uid)
}

/** The read side of a DB (a snapshot, a transaction in progress, or a read-tracking wrapper). */
interface Q {
  fun record(eid: EID): EntityRecord?
  fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID>
  fun entitiesOfType(type: EntityType<*>): Set<EID>
  fun records(): Collection<EntityRecord>
}

/** The write side: a transaction in progress. */
interface Mut : Q

/** An immutable snapshot of the store. */
class DB internal constructor(
  internal val entities: PersistentMap<EID, EntityRecord>,
  internal val index: PersistentMap<Attributes<*>.Attribute<*>, PersistentMap<Any, PersistentSet<EID>>>,
  internal val byType: PersistentMap<EntityType<*>, PersistentSet<EID>>,
  internal val ts: Long,
) : Q {
  override fun record(eid: EID): EntityRecord? = entities[eid]
  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> {
    val key = normalizeKey(attribute, value) ?: return emptySet()
    if (attribute.indexed) return index[attribute]?.get(key) ?: emptySet()
    return entities.values.filterTo(LinkedHashSet()) { r ->
      when (val v = r.values[attribute]) {
        null -> false
        is PersistentSet<*> -> attribute.many && key in v
        else -> v == key
      }
    }.mapTo(LinkedHashSet()) { it.eid }
  }

  override fun entitiesOfType(type: EntityType<*>): Set<EID> = byType[type] ?: emptySet()
  override fun records(): Collection<EntityRecord> = entities.values

  override fun toString(): String = "DB(ts=$ts, entities=${entities.size})"

  companion object {
    private val EMPTY = DB(persistentHashMapOf(), persistentHashMapOf(), persistentHashMapOf(), 0L)
    fun empty(): DB = EMPTY
  }
}

internal fun normalizeKey(attribute: Attributes<*>.Attribute<*>, value: Any?): Any? =
  if (attribute.isRef && value is Entity) value.eid else value

/** One fact added or retracted by a transaction. */
data class Datom(val eid: EID, val attr: Attributes<*>.Attribute<*>, val value: Any?, val added: Boolean)

/** What one transaction did. */
class Change internal constructor(
  val dbBefore: DB,
  val dbAfter: DB,
  val novelty: List<Datom>,
  /** What the transaction left in its scope's meta. */
  val meta: Map<Any, Any> = emptyMap(),
  /** The transaction's effects, for the transactor to run once the change is published. */
  internal val effects: List<() -> Unit> = emptyList(),
) {
  override fun toString(): String = "Change(${novelty.size} datoms, ts=${dbAfter.ts})"
}

/** A read pattern (entity, attribute, value), as hashes that read tracking reports. */
class Pattern private constructor(val hash: Long) {
  override fun equals(other: Any?): Boolean = other is Pattern && other.hash == hash
  override fun hashCode(): Int = hash.hashCode()
  override fun toString(): String = "Pattern($hash)"

  companion object {
    private fun mix(a: Long, b: Long): Long = (a * 0x9E3779B97F4A7C15uL.toLong()) xor (b + 0x632BE59BD9B4E019L + (a shl 6) + (a ushr 2))

    fun of(e: EID?, a: Attributes<*>.Attribute<*>?, v: Any?): Pattern =
      Pattern(mix(mix((e ?: -1).toLong(), (a?.ident?.hashCode() ?: -1).toLong()), (v?.hashCode() ?: -1).toLong()))

    /** The hashes of every pattern that the datom (e, a, v) matches. */
    fun patternHashes(e: EID, a: Attributes<*>.Attribute<*>, v: Any?): LongArray = longArrayOf(
      of(e, null, null).hash,
      of(e, a, null).hash,
      of(null, a, v).hash,
      of(null, a, null).hash,
    )
  }
}

/** Told about every read made through a [withReadTrackingContext] query API. */
interface ReadTrackingContext {
  fun witness(id: Eid) {}
  fun witness(pattern: Pattern) {}
}

/** A query API that reports its reads before answering them from [original]. */
class ReadTrackingQueryAPI internal constructor(val original: Q, private val tracker: ReadTrackingContext) : Q {
  override fun record(eid: EID): EntityRecord? {
    tracker.witness(eid)
    tracker.witness(Pattern.of(eid, null, null))
    return original.record(eid)
  }

  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> {
    tracker.witness(Pattern.of(null, attribute, normalizeKey(attribute, value)))
    return original.lookup(attribute, value)
  }

  override fun entitiesOfType(type: EntityType<*>): Set<EID> {
    tracker.witness(Pattern.of(null, EntityAttributes.typeAttr, type.eid))
    return original.entitiesOfType(type)
  }

  override fun records(): Collection<EntityRecord> = original.records()
}

fun withReadTrackingContext(db: Q, context: ReadTrackingContext): Q = ReadTrackingQueryAPI(db, context)

/** Reads [db] and records what was read: entities, attribute values, lookups, the entities of types. */
class ReadSet(val db: DB) : Q {
  private val entities = HashSet<EID>()
  private val values = HashSet<Pair<EID, Attributes<*>.Attribute<*>>>()
  private val lookups = HashSet<Pair<Attributes<*>.Attribute<*>, Any?>>()
  private val types = HashSet<EntityType<*>>()
  private var everything = false

  override fun record(eid: EID): EntityRecord? = db.record(eid).also { entities += eid }
  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> = db.lookup(attribute, value).also { lookups += attribute to value }
  override fun entitiesOfType(type: EntityType<*>): Set<EID> = db.entitiesOfType(type).also { types += type }
  override fun records(): Collection<EntityRecord> = db.records().also { everything = true }

  internal fun read(eid: EID, attribute: Attributes<*>.Attribute<*>) {
    values += eid to attribute
  }

  /** Whether [after] answers a read otherwise than [db] did. */
  fun changedIn(after: DB): Boolean = everything ||
    entities.any { (db.record(it) == null) != (after.record(it) == null) } ||
    values.any { (eid, attribute) -> db.record(eid)?.values?.get(attribute) !== after.record(eid)?.values?.get(attribute) } ||
    types.any { db.entitiesOfType(it) != after.entitiesOfType(it) } ||
    lookups.any { (attribute, value) -> db.lookup(attribute, value) != after.lookup(attribute, value) }
}

/**
 * What the current thread reads from. [dbSource] is the source the context follows (a
 * fleet.kernel.DbSource), or null for a fixed snapshot or a transaction.
 */
class DbContext<out T : Q>(val impl: T, val parent: DbContext<*>?, val dbSource: Any? = null) {
  companion object {
    val threadLocal: ThreadLocal<DbContext<*>?> = ThreadLocal()

    /**
     * Read where no context is bound to the thread (UI callbacks and the like): set by the kernel
     * while it runs.
     */
    @Volatile
    var fallback: DbContext<*>? = null

    private val unbound = DbContext<Q>(UnboundQ, null, null)

    val threadBound: DbContext<Q>
      get() = threadLocal.get() ?: fallback ?: unbound
  }
}

private object UnboundQ : Q {
  private fun fail(): Nothing = throw IllegalStateException("No DB is bound to this thread: read inside change {}, a query or asOf(db) {}")
  override fun record(eid: EID): EntityRecord? = fail()
  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> = fail()
  override fun entitiesOfType(type: EntityType<*>): Set<EID> = fail()
  override fun records(): Collection<EntityRecord> = fail()
}

internal fun currentQ(): Q = DbContext.threadBound.impl

/** Runs [body] with its reads answered by [db]. */
fun <T> asOf(db: Q, body: () -> T): T {
  val old = DbContext.threadLocal.get()
  DbContext.threadLocal.set(DbContext(db, old))
  try {
    return body()
  } finally {
    DbContext.threadLocal.set(old)
  }
}

/** The JSON format of stored snapshots. */
val dbJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  allowStructuredMapKeys = true
  prettyPrint = false
}

internal fun emptySetOf(): PersistentSet<EID> = persistentSetOf()
