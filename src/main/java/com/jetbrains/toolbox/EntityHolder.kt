package com.jetbrains.toolbox

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.rete.Rete
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Container for an entity, which deletes the held entity once it is replaced or the scope is cancelled.
 */
class EntityHolder<T: Entity>(cs:CoroutineScope) {
  private val holder = MutableStateFlow<T?>(null)

  init {
    cs.launch {
      val rete = currentCoroutineContext()[Rete]!!
      // collectLatest cancels the block for the previous value whenever a new one is set, so its
      // finally deletes the replaced entity.
      holder.collectLatest {
        if (it == null) return@collectLatest
        // If the entity is disposed elsewhere, the holder is reset to null, which also ends this
        // block.
        onDispose(it, rete){
          holder.value = null
        }
        try {
          awaitCancellation()
        } finally {
          // the deletion has to run even though the collector is being cancelled
          withContext(NonCancellable) {
            change {
              // The entity may already be gone after disposal, so it is only deleted if it still
              // exists.
              if (it.exists()) {
                delete(it)
              }
            }
          }
        }
      }
    }
  }
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = holder.value

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) { holder.value = value }
}
