/*
 * Routes an incoming URI string by scheme, host and path. URIs that fail to parse or have the
 * wrong scheme stop early, and other hosts go to fallbackHandler. On the expected host, the path
 * picks linkNavigator, a coroutine running settings.handleUri, or a reset or clear state update
 * followed by a notifier message.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8
import java.net.URI

class UriRouter(
    private val fallbackHandler: ClientModule,
    private val linkNavigator: LinkHandler,
    private val actionDispatcher: AppContext,
    private val settings: ToolboxSession,
    private val notifier: Notifier
) {
    fun handleUri(uriString: String) {
        // If parsing throws, the exception message is reported and the method returns without
        // routing anything.
        val uri = try {
            URI(uriString)
        } catch (e: Throwable) {
            W8.i.c("${strings[8]}${e.message}")
            return
        }

        // The scheme, host and paths are all compared against entries of the companion string
        // table.
        if (uri.scheme != strings[14]) {
            W8.i.b("${strings[16]}${uri.scheme}")
            return
        }
        if (uri.host == strings[19]) {
            if (uri.path == strings[1]) {
                linkNavigator.handleUri(uriString)
            } else if (uri.path.startsWith(strings[10])) {
                // Because the call is launched, handleUri returns before settings.handleUri
                // finishes.
                CoroutineLauncher.launch {
                    settings.handleUri(uriString, notifier)
                }
            } else if (uri.path.startsWith(strings[2])) {
                // Under this prefix only two exact paths act; any other path is ignored silently.
                if (uri.path == strings[6]) {
                    actionDispatcher.updateState(ResetAction)
                    W8.i.b(strings[15])
                    notifier.show(strings[5])
                } else if (uri.path == strings[4]) {
                    actionDispatcher.updateState(ClearAction)
                    W8.i.b(strings[0])
                    notifier.show(strings[17])
                }
            }
        } else {
            // A null or different host forwards the original string unchanged.
            fallbackHandler.postMessage(uriString)
        }
    }

    companion object {
        private val strings = Strings("-\u0000h4t\u0007a\u0011\u0012\u0006v\n\u0010\rl<E\u0006\"\u0010%\u0001erM\u0000k_\'NPF\u0004U\u001d)V\b\u0002\b&OIU\u0013\u000e}T.Y\u0010TFv.n+}RL\u0001\u0002\u0015}L:V\u0006}\u001bK\u001eF\u001e\u0010\rk\u001cCV\u001b\u001b\u000e{\u001f\u000b\u0012P\u001c\u0000\u0001jHh\u0015Nf\"(`\u001anC(\u0016 {_\u000en9NjP\u000f!\u0002\r.\u0000M$m`]\u001c\u0017e8\u000b@\u000fN\u0019\u0002\n1Cq\t\r\u00061\u0016+pH\u0014-ZY\u001b\r\u0011?\u001fe\u0002UX\u0017\u0011\'R\u000ef\u0007\"\u000eA\u001dh\nZN\u001e\u0012r\u0010\u0000")
    }
}
