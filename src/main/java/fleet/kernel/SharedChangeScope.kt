/*
 * Wraps another ChangeScope and forwards each overridden member to it: registrations, context,
 * entity set and delete, partition scoping, meta and the before-state DB. The extension members
 * re-run their call inside with(changeScope), so the wrapped scope's own set and delete handle it
 * rather than this wrapper.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.Mut
import fleet.util.openmap.MutableBoundedOpenMap

internal class SharedChangeScope(private val changeScope: ChangeScope) : ChangeScope {
  override fun registerMixin(mixin: Mixin<*>) {
    changeScope.registerMixin(mixin)
  }

  override fun register(entityType: EntityType<*>) {
    changeScope.register(entityType)
  }

  override val context: DbContext<Mut>
    get() = changeScope.context

  override fun <E : Entity, V> E.set(attribute: Attributes<E>.Required<V>, value: V) {
    with(changeScope) {
      // Without with(changeScope), this call would resolve to this override and recurse endlessly.
      this@set.set(attribute, value)
    }
  }

  override fun Entity.delete() {
    with(changeScope) {
      this@delete.delete()
    }
  }

  override fun <T> withDefaultPart(partition: Int, body: ChangeScope.() -> T): T {
    return changeScope.withDefaultPart(partition, body)
  }

  /**
   * The meta and dbBefore getters read through on each access, so they always reflect the wrapped
   * scope's current values.
   */
  override val meta: MutableBoundedOpenMap<ChangeScope, Any>
    get() = changeScope.meta
  override val dbBefore: DB
    get() = changeScope.dbBefore
}
