// Stand-in for the maker's entity store (com.jetbrains.rhizomedb): the writes of one transaction (uniqueness, cascades, indexes, novelty), written from the project's call sites.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentSetOf

/** Thrown when a write breaks a unique attribute or names an entity that does not exist. */
class ConstraintViolationException(message: String) : IllegalStateException(message)

/** A transaction in progress: a working snapshot that each write replaces. */
internal class MutableDb(start: DB, private val uidPrefix: String) : Mut {
  var db: DB = start
    private set
  val novelty = ArrayList<Datom>()
  /** The transaction's [ChangeScope.effect] blocks, run after it commits. */
  val effects = ArrayList<() -> Unit>()
  /** Where new entities go (see ChangeScope.withDefaultPart). */
  var partition: Int = 0

  override fun record(eid: EID): EntityRecord? = db.record(eid)
  override fun lookup(attribute: Attributes<*>.Attribute<*>, value: Any?): Set<EID> = db.lookup(attribute, value)
  override fun entitiesOfType(type: EntityType<*>): Set<EID> = db.entitiesOfType(type)
  override fun records(): Collection<EntityRecord> = db.records()

  fun commit(): DB = DB(db.entities, db.index, db.byType, db.ts + 1)

  // ---- entity types ----

  fun register(type: EntityType<*>) {
    TypeRegistry.byIdent[type.ident] = type
    if (type !== EntityType && db.entities[EntityType.eid] == null) register(EntityType)
    if (db.entities[type.eid] != null) return
    insertRecord(EntityRecord(type.eid, EntityType, type, persistentHashMapOf(), 0, "type:${type.ident}"))
  }

  // ---- creation ----

  fun <E : Entity> create(
    type: EntityType<E>,
    values: Map<Attributes<*>.Attribute<*>, Any?>,
    partition: Int,
    uid: String? = null,
    checkRequired: Boolean = true,
  ): E {
    val eid = Eids.next()
    register(type)
    val instance = type.make(eid)
    insertRecord(EntityRecord(eid, type, instance, persistentHashMapOf(), partition, uid ?: "$uidPrefix-$eid"))
    for ((attribute, value) in values) {
      if (value == null) continue
      if (attribute.many) setMany(eid, attribute, value as Collection<*>) else setOne(eid, attribute, value)
    }
    if (checkRequired) {
      missingRequired(eid, type)?.let { throw ConstraintViolationException("${type.ident}: required attribute $it is not set") }
    }
    return instance
  }

  /** Sets the defaults of the type's unset required attributes; names one that has no default, if any. */
  fun missingRequired(eid: EID, type: EntityType<*>): String? {
    for (attribute in type.declaredAttributes) {
      if (!attribute.required || existing(eid).values.containsKey(attribute)) continue
      val default = attribute.defaultValue ?: return attribute.name
      setOne(eid, attribute, default())
    }
    return null
  }

  private fun insertRecord(record: EntityRecord) {
    db = DB(
      db.entities.put(record.eid, record),
      db.index,
      db.byType.put(record.type, (db.byType[record.type] ?: persistentSetOf()).add(record.eid)),
      db.ts,
    )
    novelty += Datom(record.eid, EntityAttributes.typeAttr, record.type, true)
  }

  // ---- values ----

  private fun existing(eid: EID): EntityRecord =
    db.entities[eid] ?: throw ConstraintViolationException("entity $eid does not exist")

  private fun storedValue(attribute: Attributes<*>.Attribute<*>, value: Any?): Any {
    checkNotNull(value)
    if (!attribute.isRef) return value
    val target = value as? Entity ?: throw ConstraintViolationException("${attribute.ident}: $value is not an entity")
    existing(target.eid)
    return target.eid
  }

  private fun checkUnique(eid: EID, attribute: Attributes<*>.Attribute<*>, stored: Any) {
    if (!attribute.unique) return
    val holders = db.index[attribute]?.get(stored) ?: return
    if (holders.any { it != eid }) {
      throw ConstraintViolationException("${attribute.ident}: value $stored is already taken by entity ${holders.first { it != eid }}")
    }
  }

  /** Sets a one-valued attribute; null retracts it. */
  fun setOne(eid: EID, attribute: Attributes<*>.Attribute<*>, value: Any?) {
    require(attribute !== EntityAttributes.typeAttr) { "the entity type can't be changed" }
    val record = existing(eid)
    val old = record.values[attribute]
    if (value == null) {
      if (old != null) retract(record, attribute, old)
      return
    }
    val stored = storedValue(attribute, value)
    if (old == stored) return
    checkUnique(eid, attribute, stored)
    if (old != null) retract(record, attribute, old)
    assertValue(eid, attribute, stored)
  }

  fun setMany(eid: EID, attribute: Attributes<*>.Attribute<*>, values: Collection<*>) {
    val record = existing(eid)
    val old = record.values[attribute] as PersistentSet<*>?
    val stored = values.map { storedValue(attribute, it) }.toSet()
    old?.filter { it !in stored }?.forEach { removeOne(eid, attribute, it, alreadyStored = true) }
    stored.filter { old == null || it !in old }.forEach { addOne(eid, attribute, it, alreadyStored = true) }
  }

  fun addOne(eid: EID, attribute: Attributes<*>.Attribute<*>, value: Any?, alreadyStored: Boolean = false) {
    val record = existing(eid)
    val stored = if (alreadyStored) value!! else storedValue(attribute, value)
    @Suppress("UNCHECKED_CAST")
    val old = (record.values[attribute] as PersistentSet<Any>?) ?: persistentSetOf()
    if (stored in old) return
    checkUnique(eid, attribute, stored)
    putValue(record, attribute, old.add(stored))
    indexAdd(attribute, stored, eid)
    novelty += Datom(eid, attribute, stored, true)
  }

  fun removeOne(eid: EID, attribute: Attributes<*>.Attribute<*>, value: Any?, alreadyStored: Boolean = false) {
    val record = existing(eid)
    val stored = if (alreadyStored) value!! else normalizeKey(attribute, value) ?: return
    @Suppress("UNCHECKED_CAST")
    val old = (record.values[attribute] as PersistentSet<Any>?) ?: return
    if (stored !in old) return
    val rest = old.remove(stored)
    if (rest.isEmpty()) removeValue(record, attribute) else putValue(record, attribute, rest)
    indexRemove(attribute, stored, eid)
    novelty += Datom(eid, attribute, stored, false)
  }

  private fun assertValue(eid: EID, attribute: Attributes<*>.Attribute<*>, stored: Any) {
    putValue(existing(eid), attribute, stored)
    indexAdd(attribute, stored, eid)
    novelty += Datom(eid, attribute, stored, true)
  }

  private fun retract(record: EntityRecord, attribute: Attributes<*>.Attribute<*>, old: Any) {
    removeValue(record, attribute)
    if (old is PersistentSet<*> && attribute.many) {
      old.forEach { indexRemove(attribute, it!!, record.eid); novelty += Datom(record.eid, attribute, it, false) }
    } else {
      indexRemove(attribute, old, record.eid)
      novelty += Datom(record.eid, attribute, old, false)
    }
  }

  private fun putValue(record: EntityRecord, attribute: Attributes<*>.Attribute<*>, value: Any) {
    val current = db.entities.getValue(record.eid)
    db = DB(db.entities.put(record.eid, current.copy(values = current.values.put(attribute, value))), db.index, db.byType, db.ts)
  }

  private fun removeValue(record: EntityRecord, attribute: Attributes<*>.Attribute<*>) {
    val current = db.entities.getValue(record.eid)
    db = DB(db.entities.put(record.eid, current.copy(values = current.values.remove(attribute))), db.index, db.byType, db.ts)
  }

  private fun indexAdd(attribute: Attributes<*>.Attribute<*>, key: Any, eid: EID) {
    if (!attribute.indexed) return
    val byValue: PersistentMap<Any, PersistentSet<EID>> = db.index[attribute] ?: persistentHashMapOf()
    val eids = (byValue[key] ?: persistentSetOf()).add(eid)
    db = DB(db.entities, db.index.put(attribute, byValue.put(key, eids)), db.byType, db.ts)
  }

  private fun indexRemove(attribute: Attributes<*>.Attribute<*>, key: Any, eid: EID) {
    if (!attribute.indexed) return
    val byValue = db.index[attribute] ?: return
    val eids = byValue[key]?.remove(eid) ?: return
    val next = if (eids.isEmpty()) byValue.remove(key) else byValue.put(key, eids)
    db = DB(db.entities, if (next.isEmpty()) db.index.remove(attribute) else db.index.put(attribute, next), db.byType, db.ts)
  }

  // ---- deletion ----

  /** Deletes the entity, the targets of its CASCADE_DELETE refs and the holders of CASCADE_DELETE_BY refs to it. */
  fun delete(eid: EID) {
    val doomed = LinkedHashSet<EID>()
    fun collect(e: EID) {
      val record = db.entities[e] ?: return
      if (!doomed.add(e)) return
      for ((attribute, value) in record.values) {
        if (!attribute.isRef || RefFlags.CASCADE_DELETE !in attribute.refFlags) continue
        if (value is PersistentSet<*>) value.forEach { collect(it as EID) } else collect(value as EID)
      }
      for ((attribute, byValue) in db.index) {
        if (!attribute.isRef || RefFlags.CASCADE_DELETE_BY !in attribute.refFlags) continue
        byValue[e]?.forEach { collect(it) }
      }
    }
    collect(eid)
    removeEntities(doomed)
  }

  private fun removeEntities(doomed: Set<EID>) {
    for (e in doomed) {
      val record = db.entities[e] ?: continue
      for ((attribute, value) in record.values) retract(record, attribute, value)
      val ofType = db.byType[record.type]?.remove(e)
      db = DB(
        db.entities.remove(e),
        db.index,
        if (ofType == null || ofType.isEmpty()) db.byType.remove(record.type) else db.byType.put(record.type, ofType),
        db.ts,
      )
      novelty += Datom(e, EntityAttributes.typeAttr, record.type, false)
    }
    // References from entities that stay are retracted.
    for (e in doomed) {
      for ((attribute, byValue) in db.index.entries.toList()) {
        if (!attribute.isRef) continue
        for (holder in byValue[e].orEmpty().toList()) {
          if (attribute.many) removeOne(holder, attribute, e, alreadyStored = true) else setOne(holder, attribute, null)
        }
      }
    }
  }

  /** Deletes exactly these entities (no cascades); references to them from others are retracted. */
  fun deleteOnly(eids: Collection<EID>) {
    val doomed = eids.filterTo(LinkedHashSet()) { db.entities.containsKey(it) }
    removeEntities(doomed)
  }

  fun exists(eid: EID): Boolean = db.entities.containsKey(eid)
}
