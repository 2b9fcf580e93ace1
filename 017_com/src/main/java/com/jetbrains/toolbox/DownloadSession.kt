package com.jetbrains.toolbox

import java.io.File
import kotlinx.serialization.json.JsonObject

interface DownloadSession {
    /**
     * Issues a POST request with the form data provided and returns the response together with
     * the contents of it.
     *
     * @param query Form data that should be sent in the body of the request.
     * @param authorization Authorization header to include with the request.
     */
    suspend fun post(url: String, lastModified: String?, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray>?

    /**
     * Issues a POST request with the JSON data provided and returns the response together with
     * the contents of it.
     *
     * @param json Json data that should be sent in the body of the request.
     */
    suspend fun post(url: String, lastModified: String?, json: JsonObject): Pair<DownloadResult, ByteArray>?

    /**
     * Downloads some text-based HTTP resource into memory.
     *
     * @param maxsize The maximum size allowed for the downloaded resource.
     * @return A pair containing the response for this request and the body of the resource.
     *
     * @param authorization Authorization header to include with the request.
     */
    suspend fun getAsync(url: String, lastModified: String?, maxsize: Long, progress: ActionProgress?, authorization: String? = null): Pair<DownloadResult, ByteArray>?

    /**
     * Downloads some HTTP resource into some file.
     *
     * @param targetFile The file object where the data will be stored.
     * @param exactSize The expected size of the download.
     * @param progress The progress for the download to report download status to.
     *
     * @param authorization Authorization header to include with the request.
     */
    suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String? = null): DownloadResult
}
