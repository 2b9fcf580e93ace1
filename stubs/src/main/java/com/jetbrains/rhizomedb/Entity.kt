// Stand-in for the maker's entity store (com.jetbrains.rhizomedb): entities, attributes and entity types, written from the project's call sites.
package com.jetbrains.rhizomedb

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/** Entity id: unique in the process. */
typealias EID = Int
typealias Eid = Int

internal object Eids {
  private val next = AtomicInteger(1)
  fun next(): EID = next.getAndIncrement()
}

/**
 * An entity is a handle on an id; its values live in the [DB] bound to the reading thread. One
 * instance stands for one id (the store keeps it), so handles compare by identity.
 */
interface Entity {
  val eid: EID

  operator fun <V> get(attribute: Attributes<*>.Required<V>): V = getRequired(attribute)

  operator fun <V> get(attribute: Attributes<*>.Optional<V>): V? = getOptional(attribute)

  operator fun <V> get(attribute: Attributes<*>.Many<V>): Set<V> = getMany(attribute)

  companion object {
    /** The entity's own [EntityType] (several types may share one entity class). */
    val type: Attributes<Entity>.Required<EntityType<*>> get() = EntityAttributes.typeAttr
    @get:JvmName("getTypeAttribute")
    val Type: Attributes<Entity>.Required<EntityType<*>> get() = EntityAttributes.typeAttr
  }
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags {
  /** At most one entity refers to a given target through the attribute. */
  UNIQUE,
  /** Deleting the holder deletes the target. */
  CASCADE_DELETE,
  /** Deleting the target deletes the holder. */
  CASCADE_DELETE_BY,
}

/** A default for a required attribute, given by the entity type itself. */
interface DefaultValue<T> {
  fun provide(): T
}

internal enum class AttrKind { VALUE, TRANSIENT, REF }

/**
 * A set of attribute declarations. Entity types, mixins and [fleet.kernel.Durable] declare their
 * attributes through the factories below.
 */
abstract class Attributes<E> {
  internal val declaredAttributes = ArrayList<Attribute<*>>()

  internal open val attributesIdent: String
    get() = this::class.qualifiedName ?: this::class.java.name

  abstract inner class Attribute<V> internal constructor(
    val name: String,
    internal val kind: AttrKind,
    internal val many: Boolean,
    internal val required: Boolean,
    internal val serializer: KSerializer<V>?,
    internal val indexing: Indexing,
    internal val refFlags: Set<RefFlags>,
    internal val defaultValue: (() -> V)?,
  ) {
    init {
      declaredAttributes.add(this)
    }

    val ident: String get() = "$attributesIdent/$name"
    internal val owner: Attributes<E> get() = this@Attributes
    internal val isRef: Boolean get() = kind == AttrKind.REF
    internal val unique: Boolean get() = indexing == Indexing.UNIQUE || RefFlags.UNIQUE in refFlags
    internal val indexed: Boolean get() = indexing != Indexing.NOT_INDEXED || isRef

    override fun toString(): String = ident
  }

  inner class Required<V> internal constructor(
    name: String, kind: AttrKind, serializer: KSerializer<V>?, indexing: Indexing, refFlags: Set<RefFlags>,
    defaultValue: (() -> V)?,
  ) : Attribute<V>(name, kind, false, true, serializer, indexing, refFlags, defaultValue) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V = thisRef.getRequired(this)
  }

  inner class Optional<V> internal constructor(
    name: String, kind: AttrKind, serializer: KSerializer<V>?, indexing: Indexing, refFlags: Set<RefFlags>,
    defaultValue: (() -> V)?,
  ) : Attribute<V>(name, kind, false, false, serializer, indexing, refFlags, defaultValue) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V? = thisRef.getOptional(this)
  }

  inner class Many<V> internal constructor(
    name: String, kind: AttrKind, serializer: KSerializer<V>?, indexing: Indexing, refFlags: Set<RefFlags>,
  ) : Attribute<V>(name, kind, true, false, serializer, indexing, refFlags, null) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): Set<V> = thisRef.getMany(this)
  }

  /** A persisted value. */
  fun <V> requiredValue(
    name: String,
    serializer: KSerializer<V>,
    indexing: Indexing = Indexing.NOT_INDEXED,
    defaultValue: (() -> V)? = null,
  ): Required<V> = Required(name, AttrKind.VALUE, serializer, indexing, emptySet(), defaultValue)

  fun <V> optionalValue(
    name: String,
    serializer: KSerializer<V>,
    indexing: Indexing = Indexing.NOT_INDEXED,
    defaultValue: (() -> V)? = null,
  ): Optional<V> = Optional(name, AttrKind.VALUE, serializer, indexing, emptySet(), defaultValue)

  fun <V> manyValues(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED): Many<V> =
    Many(name, AttrKind.VALUE, serializer, indexing, emptySet())

  /** The same, with the serializer of [V]. */
  inline fun <reified V> requiredValue(
    name: String,
    indexing: Indexing = Indexing.NOT_INDEXED,
    noinline defaultValue: (() -> V)? = null,
  ): Required<V> = requiredValue(name, serializer<V>(), indexing, defaultValue)

  inline fun <reified V> optionalValue(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<V> =
    optionalValue(name, serializer<V>(), indexing)

  inline fun <reified V> manyValues(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Many<V> =
    manyValues(name, serializer<V>(), indexing)

  /** An in-memory value of any kind, never persisted. */
  fun <V> requiredTransient(
    name: String,
    indexing: Indexing = Indexing.NOT_INDEXED,
    defaultValue: (() -> V)? = null,
  ): Required<V> = Required(name, AttrKind.TRANSIENT, null, indexing, emptySet(), defaultValue)

  fun <V> optionalTransient(
    name: String,
    indexing: Indexing = Indexing.NOT_INDEXED,
    defaultValue: (() -> V)? = null,
  ): Optional<V> = Optional(name, AttrKind.TRANSIENT, null, indexing, emptySet(), defaultValue)

  fun <V> manyTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Many<V> =
    Many(name, AttrKind.TRANSIENT, null, indexing, emptySet())

  /** A reference to another entity. */
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, AttrKind.REF, null, Indexing.NOT_INDEXED, flags.toSet(), null)

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, AttrKind.REF, null, Indexing.NOT_INDEXED, flags.toSet(), null)

  fun <T : Entity> manyRef(name: String, vararg flags: RefFlags): Many<T> =
    Many(name, AttrKind.REF, null, Indexing.NOT_INDEXED, flags.toSet())
}

/** The attributes every entity has. */
internal object EntityAttributes : Attributes<Entity>() {
  override val attributesIdent: String get() = "rhizome.Entity"
  val typeAttr: Required<EntityType<*>> = requiredTransient("type")
}

/** Attributes that several entity types share. */
abstract class Mixin<E : Any>(val ident: String) : Attributes<E>() {
  override val attributesIdent: String get() = ident
}

internal object TypeRegistry {
  val byEid = ConcurrentHashMap<EID, EntityType<*>>()
  val byIdent = ConcurrentHashMap<String, EntityType<*>>()
}

/**
 * The type of some entities, itself an entity once registered (see [EntityType.all]). [ident] names
 * the type in storage; [factory] makes the handle for an id.
 */
abstract class EntityType<E : Entity> protected constructor(
  val ident: String,
  val version: String?,
  factory: ((EID) -> E)?,
  private val entityClass: KClass<*>?,
) : Attributes<E>(), Entity {
  constructor(metaClass: KClass<out E>, constructor: (EID) -> E) :
    this(metaClass.qualifiedName ?: metaClass.java.name, null, constructor, metaClass)

  constructor(metaClass: KClass<out E>) :
    this(metaClass.qualifiedName ?: metaClass.java.name, null, null, metaClass)

  constructor(ident: String, constructor: (EID) -> E) : this(ident, null, constructor, null)

  constructor(ident: String, version: String, constructor: (EID) -> E) : this(ident, version, constructor, null)

  final override val eid: EID = Eids.next()

  private val factory: (EID) -> E = factory ?: reflectiveFactory()

  init {
    TypeRegistry.byEid[eid] = this
  }

  override val attributesIdent: String get() = ident

  @Suppress("UNCHECKED_CAST")
  private fun reflectiveFactory(): (EID) -> E {
    val cls = checkNotNull(entityClass) { "no constructor for entity type $ident" }.java
    val ctor = cls.getDeclaredConstructor(Int::class.javaPrimitiveType).apply { isAccessible = true }
    return { eid -> ctor.newInstance(eid) as E }
  }

  internal fun make(eid: EID): E = factory(eid)

  /** Every entity of this type in the bound DB, oldest first. */
  @Suppress("UNCHECKED_CAST")
  fun all(): Set<E> {
    val q = currentQ()
    return q.entitiesOfType(this).mapNotNullTo(LinkedHashSet()) { q.record(it)?.instance as E? }
  }

  fun single(): E = all().single()

  fun singleOrNull(): E? = all().singleOrNull()

  /** Creates an entity of this type; [init] sets its values (on its receiver or its parameter). */
  context(cs: ChangeScope)
  fun new(init: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {}): E {
    val target = EntityBuilder.Target<E>()
    target.init(target)
    return cs.mutableDb().create(this, target.values, cs.defaultPartition())
  }

  /** The entity whose [attribute] is [value], updated by [builder]; created when there is none. */
  context(cs: ChangeScope)
  fun <V> upsert(
    attribute: Attributes<E>.Required<V>,
    value: V,
    builder: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {},
  ): E =
    cs.upsert(this, attribute, value, builder)

  override fun toString(): String = ident

  /** The type of entity types. */
  companion object : EntityType<EntityType<*>>("rhizome.EntityType", null, { eid -> TypeRegistry.byEid.getValue(eid) }, null)
}

/** Collects the values of an entity being created or updated. */
class EntityBuilder private constructor() {
  class Target<E : Entity> internal constructor() {
    internal val values = LinkedHashMap<Attributes<*>.Attribute<*>, Any?>()

    operator fun <V> set(attribute: Attributes<*>.Required<V>, value: V) {
      values[attribute] = value
    }

    operator fun <V> set(attribute: Attributes<*>.Optional<V>, value: V?) {
      values[attribute] = value
    }

    operator fun <V> set(attribute: Attributes<*>.Many<V>, value: Set<V>) {
      values[attribute] = value
    }
  }
}
