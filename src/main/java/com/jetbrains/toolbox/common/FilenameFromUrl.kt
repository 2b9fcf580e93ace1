package com.jetbrains.toolbox.common

/**
 * The file name a download from [url] is saved under: the last path segment, without the query
 * or fragment, e.g. "https://host/a/tool-1.2.zip?x=1" gives "tool-1.2.zip".
 */
fun filenameFromUrl(url: String): String =
  url.substringBefore('#').substringBefore('?').substringAfterLast('/')

/** See [filenameFromUrl]. */
@JvmName("filenameOfUrl")
fun String.filenameFromUrl(): String = filenameFromUrl(this)
