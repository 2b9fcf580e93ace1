/*
 * Reads the academy catalog over HTTP with Ktor: getAllCourses walks the paged details endpoint
 * through fetchPage, appending each page until the server-reported page count is reached, while
 * getAllCollections makes one request and turns the returned map into id-value pairs.
 */
package com.jetbrains.toolbox.feature.academy.impl.client

import com.jetbrains.toolbox.feature.academy.client.CatalogCollectionDto
import com.jetbrains.toolbox.feature.academy.client.CourseDto
import com.jetbrains.toolbox.feature.academy.client.LearningCenterClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

class LearningCenterClientImpl(
    private val httpClient: HttpClient,
    private val baseUrl: String = "https://academy.jetbrains.com"
) : LearningCenterClient {

    override suspend fun getAllCourses(): List<CourseDto> {
        val allCourses = mutableListOf<CourseDto>()
        var currentPage = 0

        // Loops at least once, so a catalog reporting zero pages still costs one request; with
        // totalPages 3 it fetches pages 0, 1 and 2, then stops.
        while (true) {
            val result = fetchPage(currentPage)
            allCourses += result.content
            currentPage++
            if (currentPage >= result.totalPages) break
        }

        return allCourses
    }

    /**
     * The public catalog's collections, keyed by collection id, in the order the catalog lists them.
     */
    override suspend fun getAllCollections(): List<Pair<String, CatalogCollectionDto>> {
        return httpClient.get("$baseUrl/api/catalog/collections") {
            parameter("source", "MARKETPLACE")
        }.body<Map<String, CatalogCollectionDto>>().toList()
    }

    private suspend fun fetchPage(page: Int): PageResult<CourseDto> {
        return httpClient.get("$baseUrl/api/catalog/details/all") {
            parameter("page", page)
            // Fixed page size, so 120 courses arrive as pages of 50, 50 and 20.
            parameter("perPage", 50)
            parameter("source", "MARKETPLACE")
        }.body<PageResult<CourseDto>>()
    }
}
