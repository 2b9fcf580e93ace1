/*
 * Checks that paths returns, unchanged and in order, a path that shares no prefix with the first
 * one added.
 */
package ai.grazie.code.indexing.index.cluster

import kotlin.test.Test
import kotlin.test.assertEquals

class CompressedPathStorageTest {
  @Test
  fun `a path outside the first path's prefix comes back as it was added`() {
    val storage = CompressedPathStorage(listOf("src/main/kotlin/A.kt", "docs/readme.md"))

    assertEquals(listOf("src/main/kotlin/A.kt", "docs/readme.md"), storage.paths)
  }
}
