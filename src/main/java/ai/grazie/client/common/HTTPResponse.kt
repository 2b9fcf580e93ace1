package ai.grazie.client.common

import ai.grazie.model.cloud.HeaderCollection

/**
 * A successful answer of a service: its status, body text (null when empty) and headers.
 */
class HTTPResponse(val status: Int, val content: String?, val headers: HeaderCollection = HeaderCollection())
