/*
 * Fetches a user's profile and organization from a server's HTTP API and decodes the JSON bodies,
 * downloading the organization logo separately and wrapping it as a base64 data URI. Both public
 * methods decode through the private requestDetails helper, which reads the session from the
 * coroutine context and throws IllegalStateException on any unsuccessful result; the logo path
 * adds its own checks.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import com.jetbrains.toolbox.platform.mime.DataUri
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlinx.serialization.DeserializationStrategy

internal object SpaceportDetailsProvider {

    // Responses larger than 5 MiB are not accepted
    private const val MAX_RESPONSE_SIZE = 5_242_880L

    suspend fun provideProfileDetails(baseUrl: String, authorization: String): SpaceportProfileDetails {
        // The dollar sign is escaped so Kotlin does not interpolate it; the query limits the reply
        // to username and name.
        val relativeUrl = "$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name"
        return requestDetails(relativeUrl, SpaceportProfileDetails.serializer(), authorization)
    }

    suspend fun provideOrganizationDetails(baseUrl: String, authorization: String): OrganizationDetails {
        val relativeUrl = "$baseUrl/api/http/organization?\$fields=logoId,name"

        val organizationDetails = requestDetails(relativeUrl, SpaceportOrganizationDetails.serializer(), authorization)

        // The logo is requested only when logoId is non-null, otherwise it stays null; a failed
        // logo download fails the whole call.
        return OrganizationDetails(organizationDetails.name, organizationDetails.logoId?.let {
            requestOrganizationLogo(baseUrl, it, authorization)
        })
    }

    private suspend fun <D> requestDetails(
        url: String,
        deserializer: DeserializationStrategy<D>,
        authorization: String
    ): D {
        val session = coroutineContext.session
        val response = session.getAsync(url, MAX_RESPONSE_SIZE, null, authorization)
        val result = response.component1()
        val data = response.component2()
        if (result.isSuccessful) {
            return jsonx.decodeFromString(deserializer, String(data))
        }

        throw IllegalStateException("Failed to fetch user details by url: $url error: ${result.retrieveMessage()}")
    }

    private suspend fun requestOrganizationLogo(baseUrl: String, logoId: String, authorization: String): DataUri {
        val session = coroutineContext.session
        val url = "$baseUrl/d/$logoId"
        val response = session.getAsync(url, MAX_RESPONSE_SIZE, authorization = authorization)
        val result = response.component1()
        val data = response.component2()
        // Unlike requestDetails, this accepts only a Downloaded result, since its contentType is
        // read below.
        if (result !is DownloadResult.Downloaded) {
            throw IllegalStateException("Failed to fetch logo by url: $url error: ${result.retrieveMessage()}")
        }

        // An HTML page instead of an image means the request was redirected to a login page
        val contentType = result.contentType
        if (contentType != null && contentType.contains("text/html")) {
            throw IllegalStateException("Failed to fetch logo by url: $url, possibly is not authorized in CodeCanvas")
        }
        return DataUri("data:${result.contentType};base64,${Base64.encode(data)}")
    }

    /**
     * Failed and NotConnected carry an error text; any other result falls back to toString.
     */
    private fun DownloadResult.retrieveMessage(): String =
        when (this) {
            is DownloadResult.Failed -> error
            is DownloadResult.NotConnected -> error
            else -> this.toString()
        }
}
