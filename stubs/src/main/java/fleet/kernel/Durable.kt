// Stand-in for the maker's fleet.kernel durability: durable entity types, storage keys, JSON snapshots and withStorage, written from the project's call sites.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityRecord
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.TypeRegistry
import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.rhizomedb.ConstraintViolationException
import com.jetbrains.rhizomedb.mutableDb
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("fleet.kernel.Durable")

/** Names one storage (one file): entities whose [Durable.storageKeyAttr] is this key are saved there. */
@Serializable
@JvmInline
value class StorageKey(val key: String) {
  override fun toString(): String = key
}

/** The attribute that marks an entity for persistence. */
object Durable : Attributes<Entity>() {
  override val attributesIdent: String get() = "fleet.kernel.Durable"
  val storageKeyAttr: Optional<StorageKey> = optionalValue("storageKey", StorageKey.serializer(), Indexing.INDEXED)
}

/** An entity type whose entities can be saved and loaded back: [ident] and [version] name it in storage. */
abstract class DurableEntityType<E : Entity> : EntityType<E> {
  constructor(klass: KClass<out E>, factory: (EID) -> E) :
    super(klass.qualifiedName ?: klass.java.name, "", factory, klass)

  constructor(klass: KClass<out E>, version: Int, factory: (EID) -> E) :
    super(klass.qualifiedName ?: klass.java.name, version.toString(), factory, klass)

  constructor(ident: String, version: String, factory: (EID) -> E) : super(ident, version, factory, null)
}

/** The durable entities of one storage. */
@Serializable
data class DurableSnapshot(val entities: List<DurableEntity>) {
  /** One entity: its stable uid, its type's ident and version, and its values by attribute ident. */
  @Serializable
  data class DurableEntity(
    val uid: String,
    val type: String,
    val version: String? = null,
    val values: Map<String, JsonElement> = emptyMap(),
  )

  companion object {
    val empty: DurableSnapshot = DurableSnapshot(emptyList())
  }
}

/** A storage's entities grouped by partition. */
@Serializable
data class DurableSnapshotWithPartitions(val partitions: Map<Int, DurableSnapshot>) {
  companion object {
    val empty: DurableSnapshotWithPartitions = DurableSnapshotWithPartitions(emptyMap())
  }
}

// ---------------------------------------------------------------------------------------------
// Encoding

@Suppress("UNCHECKED_CAST")
internal fun encodeEntity(db: DB, record: EntityRecord): DurableSnapshot.DurableEntity {
  val values = LinkedHashMap<String, JsonElement>()
  for ((attribute, stored) in record.values) {
    if (attribute === Durable.storageKeyAttr) continue
    fun encodeOne(v: Any): JsonElement? = when {
      attribute.isRef -> db.record(v as EID)?.let { JsonPrimitive(it.uid) }
      attribute.serializer != null -> dbJson.encodeToJsonElement(attribute.serializer as KSerializer<Any?>, v)
      else -> null
    }
    values[attribute.ident] = if (attribute.many) {
      if (!attribute.isRef && attribute.serializer == null) continue
      JsonArray((stored as Set<Any>).mapNotNull { encodeOne(it) })
    } else {
      encodeOne(stored) ?: continue
    }
  }
  return DurableSnapshot.DurableEntity(record.uid, record.type.ident, record.type.version, values)
}

/** The entities of [key] in [db], for saving. */
fun DB.durableSnapshot(key: StorageKey): DurableSnapshotWithPartitions {
  val byPartition = LinkedHashMap<Int, MutableList<DurableSnapshot.DurableEntity>>()
  for (eid in lookup(Durable.storageKeyAttr, key)) {
    val record = record(eid) ?: continue
    if (record.type !is DurableEntityType<*>) continue
    byPartition.getOrPut(record.partition) { ArrayList() } += encodeEntity(this, record)
  }
  return DurableSnapshotWithPartitions(byPartition.mapValues { DurableSnapshot(it.value) })
}

/** Finds an entity type by its storage ident: those registered in [db] first, then the class the ident names. */
internal fun entityTypeByIdent(ident: String, db: Q): EntityType<*>? {
  TypeRegistry.byIdent[ident]?.takeIf { db.record(it.eid) != null }?.let { return it }
  val name = ident.substringBefore(':')
  val candidates = listOf(name, name.substringBeforeLast('.') + "$" + name.substringAfterLast('.'))
  for (className in candidates) {
    val cls = runCatching { Class.forName(className) }.getOrNull() ?: continue
    val found = runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()
      ?: runCatching { cls.getField("Companion").get(null) }.getOrNull()
    if (found is EntityType<*> && found.ident == ident) {
      TypeRegistry.byIdent[ident] = found
      return found
    }
  }
  return null
}

private fun attributeOf(type: EntityType<*>, ident: String): Attributes<*>.Attribute<*>? =
  type.declaredAttributes.firstOrNull { it.ident == ident }
    ?: Durable.declaredAttributes.firstOrNull { it.ident == ident }
    ?: TypeRegistry.byIdent.values.firstNotNullOfOrNull { t -> t.declaredAttributes.firstOrNull { it.ident == ident } }

/**
 * Re-creates the entities of [snapshot] in this transaction, marked with [key] (when not null).
 * Entities already present (same uid) are left as they are, or with [updateExisting] given the
 * stored values; entities of unknown types or other versions are returned, not loaded.
 */
@Suppress("UNCHECKED_CAST")
fun ChangeScope.loadSnapshot(
  snapshot: DurableSnapshotWithPartitions,
  key: StorageKey?,
  updateExisting: Boolean = false,
): List<Pair<Int, DurableSnapshot.DurableEntity>> {
  val mut = mutableDb()
  val skipped = ArrayList<Pair<Int, DurableSnapshot.DurableEntity>>()
  val loaded = ArrayList<Triple<EID, EntityType<*>, DurableSnapshot.DurableEntity>>()
  val byUid = mut.records().associateTo(HashMap()) { it.uid to it.instance }
  for ((partition, part) in snapshot.partitions) {
    for (stored in part.entities) {
      val existing = byUid[stored.uid]
      if (existing != null && !updateExisting) continue
      val type = entityTypeByIdent(stored.type, mut)
      if (type == null || (type.version ?: "") != (stored.version ?: "")) {
        skipped += partition to stored
        continue
      }
      val values = LinkedHashMap<Attributes<*>.Attribute<*>, Any?>()
      for ((ident, json) in stored.values) {
        val attribute = attributeOf(type, ident) ?: continue
        if (attribute.isRef) continue
        val serializer = attribute.serializer as KSerializer<Any?>? ?: continue
        val decoded = runCatching {
          if (attribute.many) json.jsonArray.map { dbJson.decodeFromJsonElement(serializer, it) }.toSet()
          else dbJson.decodeFromJsonElement(serializer, json)
        }.onFailure { log.warn("Can't read ${stored.type} ${stored.uid} $ident: ${it.message}") }.getOrNull() ?: continue
        values[attribute] = decoded
      }
      if (key != null) values[Durable.storageKeyAttr] = key
      if (existing != null && mut.record(existing.eid)?.type === type) {
        val record = mut.record(existing.eid)!!
        for (attribute in record.values.keys) {
          val stays = attribute.serializer == null && !attribute.isRef || attribute === Durable.storageKeyAttr
          if (!stays && attribute !in values && !(attribute.isRef && attribute.ident in stored.values)) {
            if (attribute.many) mut.setMany(existing.eid, attribute, emptyList<Any>()) else mut.setOne(existing.eid, attribute, null)
          }
        }
        for ((attribute, value) in values) {
          if (attribute.many) mut.setMany(existing.eid, attribute, value as Collection<*>) else mut.setOne(existing.eid, attribute, value)
        }
        loaded += Triple(existing.eid, type, stored)
      } else {
        if (existing != null) mut.delete(existing.eid)
        // A stored entity that breaks a unique attribute (a damaged file) is dropped, not the load.
        val entity = try {
          mut.create(type as EntityType<Entity>, values, partition, stored.uid, checkRequired = false)
        } catch (e: ConstraintViolationException) {
          log.warn("Dropping stored ${stored.type} ${stored.uid}: ${e.message}")
          mut.records().firstOrNull { it.uid == stored.uid }?.let { mut.delete(it.eid) }
          continue
        }
        byUid[stored.uid] = entity
        loaded += Triple(entity.eid, type, stored)
      }
    }
  }
  // References, once every entity of the snapshot exists.
  for ((eid, type, stored) in loaded) {
    if (!mut.exists(eid)) continue
    for ((ident, json) in stored.values) {
      val attribute = attributeOf(type, ident) ?: continue
      if (!attribute.isRef) continue
      val uids = if (attribute.many) json.jsonArray.map { it.jsonPrimitive.content } else listOf(json.jsonPrimitive.content)
      val targets = uids.mapNotNull { byUid[it]?.takeIf { target -> mut.exists(target.eid) } }
      try {
        if (attribute.many) mut.setMany(eid, attribute, targets) else mut.setOne(eid, attribute, targets.firstOrNull())
      } catch (e: ConstraintViolationException) {
        log.warn("Dropping reference $ident of stored ${stored.type} ${stored.uid}: ${e.message}")
      }
    }
  }
  for ((eid, type, stored) in loaded) {
    if (!mut.exists(eid)) continue
    val missing = mut.missingRequired(eid, type)
    if (missing != null) {
      log.warn("Dropping stored ${stored.type} ${stored.uid}: $missing is missing")
      mut.delete(eid)
    }
  }
  return skipped
}

/** Stored entities, by storage, whose type was not registered when their storage was loaded: saved back as they are. */
private val unloaded = ConcurrentHashMap<StorageKey, List<Pair<Int, DurableSnapshot.DurableEntity>>>()

/** Loads the open storages' entities of [type], which waited for it, in the change that registers it. */
internal fun ChangeScope.loadStored(type: EntityType<*>) {
  for ((key, waiting) in unloaded) {
    val (stored, others) = waiting.partition { it.second.type == type.ident }
    if (stored.isEmpty()) continue
    val partitions = stored.groupBy({ it.first }, { it.second }).mapValues { DurableSnapshot(it.value) }
    unloaded[key] = others + loadSnapshot(DurableSnapshotWithPartitions(partitions), key)
  }
}

/**
 * Loads storage [key] with [storageLoad], runs [body], and saves the storage with [storageSave]:
 * [autoPersistEach] ms after each change while [body] runs (never when it is 0 or less), and once
 * at the end, after [cleanup]. The storage's entities are then unloaded from the DB.
 */
suspend fun <T> withStorage(
  key: StorageKey,
  autoPersistEach: Long,
  storageLoad: suspend () -> DurableSnapshotWithPartitions,
  storageSave: suspend (DurableSnapshotWithPartitions) -> Unit,
  cleanup: suspend () -> Unit = {},
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  val transactor = coroutineContext.transactor
  val loaded = storageLoad()
  unloaded[key] = transactor.transact { loadSnapshot(loaded, key) }.first
  var lastSaved: DurableSnapshotWithPartitions? = null

  suspend fun save() {
    val current = transactor.dbState.value.durableSnapshot(key).withSkipped(unloaded[key].orEmpty())
    if (current == lastSaved) return
    withContext(Dispatchers.IO) { storageSave(current) }
    lastSaved = current
  }
  lastSaved = transactor.dbState.value.durableSnapshot(key).withSkipped(unloaded[key].orEmpty())

  val persister = if (autoPersistEach > 0) launch {
    transactor.dbState.drop(1).collectLatest {
      delay(autoPersistEach)
      save()
    }
  } else null
  try {
    body()
  } finally {
    withContext(NonCancellable) {
      persister?.cancel()
      try {
        cleanup()
      } finally {
        save()
        transactor.transact { mutableDb().deleteOnly(lookupStorage(key)) }
        unloaded.remove(key)
      }
    }
  }
}

/** The same, for callers that hold the storage open until they are cancelled (or, with [autoPersistEach] 0, not at all). */
suspend fun withStorage(
  key: StorageKey,
  autoPersistEach: Long,
  storageLoad: suspend () -> DurableSnapshotWithPartitions,
  storageSave: suspend (DurableSnapshotWithPartitions) -> Unit,
  cleanup: suspend () -> Unit = {},
) {
  withStorage(key, autoPersistEach, storageLoad, storageSave, cleanup) {
    if (autoPersistEach > 0) awaitCancellation()
  }
}

/** The same, named as the toolbox's file storage calls it. */
suspend fun <T> withStorage(
  storageKey: StorageKey,
  autoSaveDebounceMs: Long,
  load: suspend () -> DurableSnapshotWithPartitions,
  save: suspend (DurableSnapshotWithPartitions) -> Unit,
  block: suspend CoroutineScope.() -> T,
): T = withStorage(storageKey, autoSaveDebounceMs, load, save, {}, block)

private fun ChangeScope.lookupStorage(key: StorageKey): Set<EID> = mutableDb().lookup(Durable.storageKeyAttr, key)

private fun DurableSnapshotWithPartitions.withSkipped(skipped: List<Pair<Int, DurableSnapshot.DurableEntity>>): DurableSnapshotWithPartitions {
  if (skipped.isEmpty()) return this
  val parts = partitions.mapValues { it.value.entities }.toMutableMap()
  for ((partition, entity) in skipped) parts[partition] = parts[partition].orEmpty() + entity
  return DurableSnapshotWithPartitions(parts.mapValues { DurableSnapshot(it.value) })
}
