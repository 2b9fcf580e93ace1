/*
 * Turns a protocol link into a tool request. It reads one query parameter as a feed URL, downloads
 * it under a progress indicator, and parses the body into a feed. If the feed holds exactly one
 * filter that some handler accepts, that filter is published on the tools stream. Each failure is
 * logged, and most also show an error dialog before returning. handleTool skips the download and
 * passes an already-parsed JSON item straight to a matching handler.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject

import com.jetbrains.toolbox.serialization.Defaults2

import java.net.URI

import org.tinylog.kotlin.Logger

public class ProtocolLinkHandler(
    private val client: CertChainVerifier,
    private val storage: RequirementsResolver,
    private val settingsManager: SettingsManager,
    private val notifier: Notifier,
    private val handlers: List<Updatable>,
    private val dialogs: ErrorDialogService
) {


    private companion object {
        @Mask(
            [
                "WfcUTMuhbmF77NK8i77dUWu+dESeBMSBESQFmywzWLw=",
                "IxY40UgqvUCUvkZFeVX0viHln5v0Los7bm46Dlo+ssE=",
                "gJByQ7n4G36DZMFSkWWEX0wpWwFxpZKx9Wwk",
                "QW7++6EV8JTnOPU4x/yeIJijbNvN7Y0Jz5vF",
                "qn/UDWQxkVUlBMgEP+BoPcVgyIYKy5yn9+o/",
                "cOt6bmyYYYeLDU2AD4n3NW+bq2KfNblWNVbK",
                "VjHvR3XnysSk+10tkfvXY3aY1peUrhw=",
                "nRES+NQFkKBH8rLCUK0yv7USjn9PfYdtmF/FhUk=",
                "YeDMaAdzB4J1GQKrfmEMJXStDoTiIlRZvQPaofeVTRW/",
            ])
        /**
         * Each log message and dialog key is taken from this array by index at the call site.
         */
        val lookupStrings: Array<String>
    }

    /**
     * URI parsing happens before the try block, so a malformed link throws to the caller. A link
     * without the expected query key returns before any progress indicator is shown.
     */
    suspend fun handleProtocolUrl(protocolUrl: String) {
        @Masked(index = 0)
        val url = parseQuery(URI(protocolUrl))[lookupStrings[0]] ?: return
        @Masked(index = 15)
        Logger.info(lookupStrings[15] + url)

        val downloader = HttpFetcher(settingsManager)
        val handle = notifier.showProgress(
            i18n.tr(
                @Masked(index = 16)
                lookupStrings[16]
            ), ProgressMode.INFERIOR, true
        )
        // the progress handle is released on every exit path
        try {
            // The result is a pair: the first element is the download status and the second is the
            // fetched body, which is parsed further down.
            val result = downloader.download(remoteUrl = url, toolBoxBuild = null, 1048576L, handle)
            val content = result.second
            // Skipped returns quietly with no dialog. Not-modified throws, so it reaches the
            // caller rather than the user. An error shows a dialog. Only success continues to
            // parsing.
            when (val result = result.first) {
                is DownloadSkipped -> {
                    return
                }

                is DownloadNotModified -> {
                    throw IllegalStateException(
                        @Masked(index = 13) lookupStrings[13] + result
                    )
                }

                is DownloadError -> {
                    @Masked(index = 21)
                    Logger.b(lookupStrings[21] + url + result.message)
                    dialogs.showError(
                        i18n.tr(
                            @Masked(index = 24) lookupStrings[24],
                            result.message
                        )
                    )
                    return
                }

                is DownloadSuccess -> {
                    @Masked(index = 19)
                    Logger.a(lookupStrings[19] + url + lookupStrings[4] + result.value)
                }
            }

            // Any failure while turning the body into a feed is logged with its message and
            // reported through a generic dialog.
            val feed = try {
                val feedLoader = JsonResponseLoader(client, storage)
                feedLoader.fetch(url, content)
            } catch (e: Throwable) {
                @Masked(index = 23)
                Logger.b(lookupStrings[23] + url + " " + e.message)
                dialogs.showError(
                    i18n.tr(
                        @Masked(index = 31) lookupStrings[31]
                    )
                )
                return
            }

            val size = feed.filters.size
            @Masked(index = 7)
            Logger.info(lookupStrings[7] + size + lookupStrings[8] + url)
            feed.filters.forEach {
                Logger.a(it.id())
            }
            @Masked(index = 5)
            Logger.a(lookupStrings[5] + url)

            // Both an empty feed and a feed with several filters are rejected. For example, a feed
            // with 2 filters logs the count 2 and then shows this error.
            if (size != 1) {
                @Masked(index = 26)
                Logger.b(lookupStrings[26])
                dialogs.showError(
                    i18n.tr(
                        @Masked(index = 11) lookupStrings[11]
                    )
                )
                return
            }

            // single() cannot throw here because the size was just checked to be exactly 1.
            val resolvedFilter = feed.filters.single()
            // The first handler in list order whose canHandle accepts the filter wins. The filter
            // is emitted to the stream instead of being handled directly. If no handler accepts
            // it, control falls through to the error dialog below.
            for (handler in handlers) {
                if (handler.canHandle(resolvedFilter)) {
                    @Masked(index = 30)
                    Logger.info(lookupStrings[30] + resolvedFilter.id())
                    return _toolFlow.emit(resolvedFilter)
                }
            }

            @Masked(index = 2)
            Logger.b(lookupStrings[2] + resolvedFilter.name())
            dialogs.showError(
                i18n.tr(
                    @Masked(index = 9) lookupStrings[9]
                )
            )
        } finally {
            handle.close()
        }
    }

    /**
     * An unparseable item is only logged. A parsed item that no handler accepts is dropped
     * silently, with no dialog. Unlike the link path, a match is passed to handle() directly.
     */
    suspend fun handleTool(tool: JsonObject) {
        val resolvedFilter = ToolParser.parseFeedItem(tool)
        if (resolvedFilter == null) {
            @Masked(index = 10)
            Logger.c(lookupStrings[10] + tool)
            return
        }

        @Masked(index = 6)
        Logger.info(lookupStrings[6] + resolvedFilter.name())
        for (handler in handlers) {
            if (handler.canHandle(resolvedFilter)) {
                return handler.handle(resolvedFilter)
            }
        }
    }

    /**
     * This is the shared sink that handleProtocolUrl emits into. Observers read it only through
     * tools.
     */
    private val _toolFlow = MutableEventStream<Defaults2>()

    val tools: EventStream<Defaults2>
        get() = _toolFlow.asStream()
}
