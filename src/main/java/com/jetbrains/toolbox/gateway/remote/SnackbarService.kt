/*
 * RPC contract pairing a stream of snackbar events with a suspending call that sends a result back
 * under a string id.
 */
package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface SnackbarService {
    /**
     * Collects snackbar events.
     */
    fun snackbars(): Flow<SnackbarInfo>

    suspend fun result(id: String, result: SnackbarResult)
}
