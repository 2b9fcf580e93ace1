/*
 * Builds a typed CacheManager from a file name, a serializer for T and a default value.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.KSerializer

/**
 * Creates cache manager
 */
interface CacheManagerFactory {
    fun <T> create(fileName: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
