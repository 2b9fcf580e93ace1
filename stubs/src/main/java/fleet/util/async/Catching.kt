// Stand-in for the maker's fleet.util.async.catching: runs a body into a Result, letting cancellation through.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Result.failure(e)
  }
