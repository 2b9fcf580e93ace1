/*
 * Serializable envelope for one page of a paged catalog response.
 */
package com.jetbrains.toolbox.feature.academy.impl.client

import kotlinx.serialization.Serializable

@Serializable
data class PageResult<T>(
    val totalElements: Long,
    val totalPages: Int,
    val page: Int,
    val content: List<T>
)
