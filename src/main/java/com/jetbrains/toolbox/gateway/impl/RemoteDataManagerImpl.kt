package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A [RemoteDataManager] that fetches data from [NetworkDataService] and memoizes responses in [cache].
 */
class RemoteDataManagerImpl(private val service: NetworkDataService, private val scope: CoroutineScope) : RemoteDataManager {
  /**
   * Holds Deferred, not values, so concurrent requests for one id share a single fetch; nothing is
   * evicted, so a failed fetch rethrows on each await.
   */
  private val cache = ConcurrentHashMap<DataIdDto, Deferred<Any?>>()

  /**
   * Returns a cached [Deferred] for the given [id].
   * If none exists, creates one, stores it in [cache], and starts execution immediately.
   */
  private operator fun get(id: DataIdDto): Deferred<Any?> = cache.computeIfAbsent(id) {
    scope.async {
      when (id) {
        is DataIdDto.ImageIdDto -> service.getImage(id)?.let { DtoMappers.toImageData(it) }
        is DataIdDto.TextIdDto -> service.getText(id)
      }
    }
  }

  /**
   * Fetches all requested data entries matching [ids].
   * @return a [RemoteDataSnapshot] containing values fetched and memoized by id.
   */
  override suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot {
    // All fetches start before any is awaited; the first failure is thrown here.
    ids.map { get(it) }.awaitAll()
    // These are all cache hits now; ids is iterated twice, so it must be re-iterable.
    return RemoteDataSnapshot(ids.associateWith { get(it).await() })
  }
}
