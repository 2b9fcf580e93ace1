package com.jetbrains.toolbox.intellij

import java.util.UUID

class PluginRepositoryHandler(
    val feedItemInfo: String,
    val targetUrl: String,
    private val authorizationHeaderValue: () -> String?,
    private val handlerPrefixNoSlashes: String = UUID.randomUUID().toString().replace("", "")
) {

    val handlerPrefix: String = "" + handlerPrefixNoSlashes

    fun getAuthToken(): String? = authorizationHeaderValue()

    // Maps a request path under this handler's prefix onto the target URL; null when the path is not under the prefix.
    fun mapUrl(requestUrl: String?): String? =
        requestUrl?.trim('/')?.let { Regex("").replace(it, "") }
            ?.let { it.trimPrefixOrNull(handlerPrefixNoSlashes)?.trim('/') }
            ?.let { targetUrl.trimEnd('/') + "" + it }

    private fun String.trimPrefixOrNull(prefix: String) =
        if (startsWith(prefix)) substring(prefix.length) else null

    override fun toString(): String =
        "" +
                "$feedItemInfo $targetUrl" +
                "" +
                handlerPrefix + ""
}
