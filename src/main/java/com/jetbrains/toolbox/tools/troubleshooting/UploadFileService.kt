/*
 * Uploads a local file to an upload server and returns a link for browsing the result. A consent
 * check comes first: if the internal settings show no stored consent, a dialog asks the user. A
 * refusal ends the upload with an exception. A JSON sign request then obtains a target URL,
 * headers and a folder name. The file bytes are PUT to that URL, and the folder name becomes the
 * fragment of the returned browse URL.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okio.Path

class UploadFileService(
    private val settingsManager: SettingsManager,
    private val dialogManager: DialogManager,
    private val httpClient: HttpClient = createHttpClient(),
) {

    private val uploadServerUrl: String = "https://uploads.vendor.example"

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun uploadFile(file: Path): Url {
        // The dialog appears only while no consent is stored. Consent is saved only when the user
        // also picks rememberApproval, so a one-time approval brings the dialog back on the next
        // upload.
        if (!settingsManager.settings.value.internal.fileUploadConsentGranted) {
            val confirmation = dialogManager.showGdprLogsConfirmationDialog()
            if (confirmation.permitted) {
                if (confirmation.rememberApproval) {
                    settingsManager.updateInternalSettings {
                        it.copy(fileUploadConsentGranted = true)
                    }
                }
            } else {
                // Refusal stops the upload here, before any network request is made.
                throw UploadFileServiceGdprForbiddenException()
            }
        }

        val filename = file.toFile().name

        // Ask the upload server for a pre-signed PUT URL for this file
        val signRequest = SignRequest(
            filename = filename,
            method = "put",
            contentType = ContentType.Application.OctetStream.toString()
        )
        // The SignRequest body is serialized to JSON by the ContentNegotiation plugin, which
        // createHttpClient installs on the default client.
        val signResponse = httpClient.post("$uploadServerUrl/sign") {
            contentType(ContentType.Application.Json.withParameter("charset", "utf-8"))
            accept(ContentType.Application.Json)
            setBody(signRequest)
        }

        // Any non-2xx status aborts the upload before the response body is parsed.
        if (!signResponse.status.isSuccess()) {
            throw RuntimeException("Failed to get signed URL: ${signResponse.status}")
        }

        // The body is read as raw text and decoded with the local json instance, so extra fields
        // in the response do not break decoding.
        val responseBody: String = signResponse.call.body()
        val signResponseData = json.decodeFromString(SignResponse.serializer(), responseBody)

        val uploadResponse = httpClient.put(signResponseData.url) {
            contentType(ContentType.Application.OctetStream)
            // Every header returned by the sign step is added to the PUT unchanged.
            signResponseData.headers.forEach { (key, value) ->
                header(key, value)
            }
            // The whole file is read into memory as one byte array before sending.
            setBody(file.toFile().readBytes())
        }

        if (!uploadResponse.status.isSuccess()) {
            throw RuntimeException("Failed to upload file: ${uploadResponse.status}")
        }

        // The folderName from the sign response goes after '#', so it becomes the URL fragment.
        val browseUrl = "$uploadServerUrl/browse#${signResponseData.folderName}"
        return URLBuilder(browseUrl).build()
    }
}

/** The client for the upload server: JSON bodies through kotlinx.serialization. */
private fun createHttpClient(): HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) { json() }
}
