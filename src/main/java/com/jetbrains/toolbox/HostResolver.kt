/*
 * Extracts the host name from a Git remote URL, either by parsing it as a URI or, for scp-style
 * addresses, with a regular expression.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import java.util.regex.Pattern
import org.tinylog.kotlin.Logger

class HostResolver {
    private val hostPattern = "([a-z0-9]+\\.?)+\\.[a-z]+"
    private val userNamePattern = "([a-z0-9]+@)?"

    fun getGitHost(url: String): String? {
        if (url.substringBefore(".").contains("//")) {
            return url.toUriOrNull()?.host
        }
        return tryToGetFromScp(url)
    }

    private fun tryToGetFromScp(url: String): String? {
        val pattern = Pattern.compile(userNamePattern + hostPattern + ":", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(url)

        if (matcher.find()) {
            // The match includes the optional user and the trailing colon, and both are stripped
            // here.
            return matcher.group().substringAfter("@").substringBefore(":")
        }

        Logger.warn("Url is not scp-like: $url")

        return null
    }
}
