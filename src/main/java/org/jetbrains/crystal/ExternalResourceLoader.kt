package org.jetbrains.crystal

/**
 * Loads what an HTML view refers to (inline images) from outside the program.
 */
fun interface ExternalResourceLoader {
    /**
     * The raw bytes of the resource at [uri]; empty when there is nothing to show.
     */
    suspend fun load(uri: String): ByteArray
}
