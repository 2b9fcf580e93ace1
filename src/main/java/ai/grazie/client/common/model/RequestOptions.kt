package ai.grazie.client.common.model

import ai.grazie.model.cloud.HeaderCollection

/**
 * What a single request adds: headers, and a timeout in milliseconds (null: the client's own).
 */
class RequestOptions(
  val requestHeaders: HeaderCollection = HeaderCollection(),
  val timeoutMillis: Long? = null,
) {
  companion object {
    operator fun invoke(headers: HeaderCollection): RequestOptions = RequestOptions(requestHeaders = headers)
  }
}
