/*
 * Hands out clients for building indices and for searching them, each sharing this client's server
 * URL, auth type, HTTP client, JSON setup and annotation logger. Every call to buildIndex or
 * search constructs a new client rather than reusing one.
 */
package ai.grazie.api.gateway.client.indexing

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.MPPLogger

/**
 * Experimental client for building and searching indices
 */
class CoreExperimentalIndexingClient(
    serverUrl: String,
    httpClient: SuspendableHTTPClient,
    public val authType: AuthType = AuthType.User,
    json: JSON = JSON.Default,
    annotationsLogger: MPPLogger = AnnotationLogger.defaultLogger
) : SuspendableCloudClient(serverUrl, authType, httpClient, json, AuthVersion.V5) {
    /**
     * Wraps the constructor's logger via gatewayLogger. Since this is a var, a replacement logger
     * reaches only clients created by later buildIndex or search calls, not ones already returned.
     */
    public var annotationLogger: AnnotationLogger = AnnotationLogger.gatewayLogger(annotationsLogger)

    /**
     * Returns a client for building indices
     */
    public fun buildIndex(): ExperimentalIndexingAPIClient =
        ExperimentalIndexingAPIClient(serverUrl, authType, httpClient, json, annotationLogger)

    /**
     * Returns a client for searching indices
     */
    public fun search(): ExperimentalSearchAPIClient =
        ExperimentalSearchAPIClient(serverUrl, authType, httpClient, json, annotationLogger)
}
