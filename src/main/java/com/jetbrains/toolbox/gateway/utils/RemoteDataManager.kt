package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto

/** Fetches the images and texts a remote Toolbox refers to by id. */
interface RemoteDataManager {
  /** Fetches every entry of [ids] (each one once) and returns them all. */
  suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot
}
