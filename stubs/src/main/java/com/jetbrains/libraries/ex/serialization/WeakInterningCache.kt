// Stand-in for the maker's serialization helpers: a cache that hands out one instance per key while
// that instance is still in use elsewhere.
package com.jetbrains.libraries.ex.serialization

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class WeakInterningCache<T : Any> {
  private val cache = WeakHashMap<String, WeakReference<T>>()

  /** The instance cached for [key], or a new one from [create] that is cached from now on. */
  fun intern(key: String, create: (String) -> T): T = synchronized(cache) {
    cache[key]?.get() ?: create(key).also { cache[key] = WeakReference(it) }
  }
}
