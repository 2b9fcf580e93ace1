package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * kotlinx.rpc generates remote stubs from this interface, so members stay suspend or Flow.
 */
@Rpc
interface SnackbarService {
  /**
   * Choices made in these snackbars go back through result, keyed by id.
   */
  val snackbars: Flow<SnackbarInfo>
  /**
   * Sends the [result] chosen in the snackbar identified by [id].
   */
  suspend fun result(id: String, result: SnackbarResult)
}
