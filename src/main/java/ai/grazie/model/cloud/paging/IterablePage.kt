package ai.grazie.model.cloud.paging

import kotlinx.serialization.Serializable

/**
 * A request for at most [size] items after [after] (from the start when null).
 */
@Serializable
data class IterablePage<T>(val after: T?, val size: Int) {
  companion object {
    fun <T> start(size: Int): IterablePage<T> = IterablePage(null, size)
  }
}

/**
 * One page of items; [hasNext] says whether more follow the last of them.
 */
@Serializable
data class IterableWithNext<T>(val values: List<T>, val hasNext: Boolean)
