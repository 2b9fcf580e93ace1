// Stand-in for the maker's entity store (com.jetbrains.rhizomedb): the change scope of a transaction and the read/write functions, written from the project's call sites.
package com.jetbrains.rhizomedb

import fleet.kernel.loadStored
import fleet.util.openmap.MutableBoundedOpenMap

/**
 * The receiver of a transaction body. Writes go to [context]'s transaction; reads inside the body
 * see them at once.
 */
interface ChangeScope {
  fun registerMixin(mixin: Mixin<*>)
  fun register(entityType: EntityType<*>)
  val context: DbContext<Mut>
  operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Required<V>, value: V)
  fun Entity.delete()
  fun <T> withDefaultPart(partition: Int, body: ChangeScope.() -> T): T
  val meta: MutableBoundedOpenMap<ChangeScope, Any>
  val dbBefore: DB

  operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Optional<V>, value: V?) {
    mutableDb().setOne(eid, attribute, value)
  }

  operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Many<V>, value: Set<V>) {
    mutableDb().setMany(eid, attribute, value)
  }

  /** Deletes [entity] (and [entities]), with their cascades. */
  fun delete(entity: Entity, vararg entities: Entity) {
    mutableDb().delete(entity.eid)
    entities.forEach { mutableDb().delete(it.eid) }
  }

  /** Runs [block] once the transaction has committed (and not at all when it fails). */
  fun effect(block: () -> Unit) {
    mutableDb().effects += block
  }
}

internal fun ChangeScope.mutableDb(): MutableDb = context.impl as MutableDb

internal fun ChangeScope.defaultPartition(): Int = mutableDb().partition

/** The scope the transactor hands to a transaction body. */
internal class ChangeScopeImpl(
  private val mut: MutableDb,
  override val dbBefore: DB,
) : ChangeScope {
  override val context: DbContext<Mut> = DbContext(mut, null)
  override val meta: MutableBoundedOpenMap<ChangeScope, Any> = MutableBoundedOpenMap()

  override fun registerMixin(mixin: Mixin<*>) {
    // A mixin's attributes are plain attributes here; nothing is stored for it.
  }

  override fun register(entityType: EntityType<*>) {
    mut.register(entityType)
    loadStored(entityType)
  }

  override fun <E : Entity, V> E.set(attribute: Attributes<E>.Required<V>, value: V) {
    mut.setOne(eid, attribute, value)
  }

  override fun Entity.delete() {
    mut.delete(eid)
  }

  override fun <T> withDefaultPart(partition: Int, body: ChangeScope.() -> T): T {
    val old = mut.partition
    mut.partition = partition
    try {
      return body()
    } finally {
      mut.partition = old
    }
  }
}

/** Runs [body] as a transaction over [db]; used by the transactor. */
fun <T> transactOver(db: DB, partition: Int, uidPrefix: String, body: ChangeScope.() -> T): Triple<T, DB, Change> {
  val mut = MutableDb(db, uidPrefix)
  mut.partition = partition
  val scope = ChangeScopeImpl(mut, db)
  val old = DbContext.threadLocal.get()
  DbContext.threadLocal.set(scope.context)
  val result = try {
    scope.body()
  } finally {
    DbContext.threadLocal.set(old)
  }
  val after = mut.commit()
  return Triple(result, after, Change(db, after, mut.novelty.toList(), scope.meta.toMap(), mut.effects.toList()))
}

/** Re-creates a stored entity inside a transaction (durable storage and the frontend mirror). */
fun ChangeScope.restoreEntity(
  type: EntityType<*>,
  uid: String,
  values: Map<Attributes<*>.Attribute<*>, Any?>,
  partition: Int,
): Entity = mutableDb().create(type, values, partition, uid)

/** The entity with this stable uid in the bound DB. */
fun entityByUid(uid: String): Entity? = currentQ().records().firstOrNull { it.uid == uid }?.instance

/** The bound DB's record of [entity]. */
fun recordOf(entity: Entity): EntityRecord? = currentQ().record(entity.eid)

// ---------------------------------------------------------------------------------------------
// Reads (against the DB bound to the thread)

/** Thrown when a read names an entity that is not in the DB. */
class EntityDoesNotExistException(val eid: EID) : IllegalStateException("entity $eid does not exist")

private fun Entity.rec(attribute: Attributes<*>.Attribute<*>): EntityRecord {
  val q = currentQ()
  (q as? ReadSet)?.read(eid, attribute)
  return q.record(eid) ?: throw EntityDoesNotExistException(eid)
}

private fun materialize(attribute: Attributes<*>.Attribute<*>, stored: Any): Any? =
  if (attribute.isRef) currentQ().record(stored as EID)?.instance else stored

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getRequired(attribute: Attributes<*>.Required<V>): V {
  val record = rec(attribute)
  if (attribute === EntityAttributes.typeAttr) return record.type as V
  val stored = record.values[attribute]
    ?: attribute.defaultValue?.let { return it() }
    ?: throw IllegalStateException("${attribute.ident} is not set on entity $eid (${record.type})")
  return materialize(attribute, stored) as V
}

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getOptional(attribute: Attributes<*>.Optional<V>): V? {
  val stored = rec(attribute).values[attribute] ?: return null
  return materialize(attribute, stored) as V?
}

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getMany(attribute: Attributes<*>.Many<V>): Set<V> {
  val stored = rec(attribute).values[attribute] as Set<Any>? ?: return emptySet()
  return if (attribute.isRef) stored.mapNotNullTo(LinkedHashSet()) { materialize(attribute, it) as V? } else stored as Set<V>
}

operator fun <V> Entity.get(attribute: Attributes<*>.Required<V>): V = getRequired(attribute)

operator fun <V> Entity.get(attribute: Attributes<*>.Optional<V>): V? = getOptional(attribute)

operator fun <V> Entity.get(attribute: Attributes<*>.Many<V>): Set<V> = getMany(attribute)

fun Entity.exists(): Boolean = currentQ().record(eid) != null

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

/** The entity whose [attribute] holds [value] (for a unique attribute: the only one). */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> entity(attribute: Attributes<E>.Attribute<V>, value: V): E? {
  val q = currentQ()
  return q.lookup(attribute, value).firstNotNullOfOrNull { q.record(it)?.instance } as E?
}

@JvmName("entityOf")
fun <E : Entity, V> Attributes<E>.Attribute<V>.entity(value: V): E? = entity(this, value)

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> entities(attribute: Attributes<E>.Attribute<V>, value: V): Set<E> {
  val q = currentQ()
  return q.lookup(attribute, value).mapNotNullTo(LinkedHashSet()) { q.record(it)?.instance as E? }
}

@JvmName("entitiesOf")
fun <E : Entity, V> Attributes<E>.Attribute<V>.entities(value: V): Set<E> = entities(this, value)

// ---------------------------------------------------------------------------------------------
// Writes, for code that has the ChangeScope as a receiver or as a context parameter

@JvmName("setRequiredIn")
context(cs: ChangeScope)
operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Required<V>, value: V) {
  cs.mutableDb().setOne(eid, attribute, value)
}

@JvmName("setOptionalIn")
context(cs: ChangeScope)
operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Optional<V>, value: V?) {
  cs.mutableDb().setOne(eid, attribute, value)
}

@JvmName("setManyIn")
context(cs: ChangeScope)
operator fun <E : Entity, V> E.set(attribute: Attributes<E>.Many<V>, value: Set<V>) {
  cs.mutableDb().setMany(eid, attribute, value)
}

@JvmName("setRequiredOfIn")
context(cs: ChangeScope)
fun <E : Entity, V> set(entity: E, attribute: Attributes<E>.Required<V>, value: V) {
  cs.mutableDb().setOne(entity.eid, attribute, value)
}

@JvmName("setOptionalOfIn")
context(cs: ChangeScope)
fun <E : Entity, V> set(entity: E, attribute: Attributes<E>.Optional<V>, value: V?) {
  cs.mutableDb().setOne(entity.eid, attribute, value)
}

@JvmName("setRequiredOf")
operator fun <E : Entity, V> ChangeScope.set(entity: E, attribute: Attributes<E>.Required<V>, value: V) {
  mutableDb().setOne(entity.eid, attribute, value)
}

@JvmName("setOptionalOf")
operator fun <E : Entity, V> ChangeScope.set(entity: E, attribute: Attributes<E>.Optional<V>, value: V?) {
  mutableDb().setOne(entity.eid, attribute, value)
}

@JvmName("deleteIn")
context(cs: ChangeScope)
fun Entity.delete() {
  cs.mutableDb().delete(eid)
}

@JvmName("deleteOfIn")
context(cs: ChangeScope)
fun delete(entity: Entity) {
  cs.mutableDb().delete(entity.eid)
}

@JvmName("deleteOf")
fun ChangeScope.delete(entity: Entity) {
  mutableDb().delete(entity.eid)
}

@JvmName("addIn")
context(cs: ChangeScope)
fun <E : Entity, V> add(entity: E, attribute: Attributes<E>.Many<V>, value: V) {
  cs.mutableDb().addOne(entity.eid, attribute, value)
}

@JvmName("addOf")
fun <E : Entity, V> ChangeScope.add(entity: E, attribute: Attributes<E>.Many<V>, value: V) {
  mutableDb().addOne(entity.eid, attribute, value)
}

@JvmName("removeIn")
context(cs: ChangeScope)
fun <E : Entity, V> remove(entity: E, attribute: Attributes<E>.Many<V>, value: V) {
  cs.mutableDb().removeOne(entity.eid, attribute, value)
}

@JvmName("removeOf")
fun <E : Entity, V> ChangeScope.remove(entity: E, attribute: Attributes<E>.Many<V>, value: V) {
  mutableDb().removeOne(entity.eid, attribute, value)
}

/** The entity of [type] whose unique [attribute] is [value], updated by [builder]; created when there is none. */
@JvmName("upsertOf")
fun <E : Entity, V> ChangeScope.upsert(
  type: EntityType<E>,
  attribute: Attributes<E>.Required<V>,
  value: V,
  builder: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {},
): E {
  val target = EntityBuilder.Target<E>()
  target.builder(target)
  val mut = mutableDb()
  @Suppress("UNCHECKED_CAST")
  val found = mut.lookup(attribute, value).firstNotNullOfOrNull { eid ->
    mut.record(eid)?.takeIf { it.type === type }?.instance as E?
  }
  if (found == null) {
    target.values[attribute] = value
    return mut.create(type, target.values, defaultPartition())
  }
  for ((attr, v) in target.values) {
    if (attr.many) mut.setMany(found.eid, attr, (v as Collection<*>?).orEmpty()) else mut.setOne(found.eid, attr, v)
  }
  return found
}

@JvmName("upsertIn")
context(cs: ChangeScope)
fun <E : Entity, V> upsert(
  type: EntityType<E>,
  attribute: Attributes<E>.Required<V>,
  value: V,
  builder: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {},
): E = cs.upsert(type, attribute, value, builder)

@JvmName("registerIn")
context(cs: ChangeScope)
fun register(entityType: EntityType<*>) {
  cs.register(entityType)
}
