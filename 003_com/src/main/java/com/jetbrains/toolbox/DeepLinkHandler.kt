/*
 * Parses an incoming link string as a URI and routes it by scheme, host and path. An unparseable
 * string or an unexpected scheme is only logged. A different host is passed to uriRouter. Paths on
 * the expected host either open a link, launch a DeepLinkTask, or push ClearCacheAction or
 * ResetAction into dispatcher, each followed by a log entry and a notification. Every value
 * compared against comes from the companion's string table, which is built once when the class
 * loads and before handle can run.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.net.URI

class DeepLinkHandler(private val uriRouter: ActionManager, private val linkOpener: DeepLinkHandler2, private val dispatcher: ItemContext, private val settings: SessionManager, private val notifier: Notifier) {
   public fun handle(s: String) {
      var uri: URI;
      try {
         // Any parse failure, not only URISyntaxException, is logged with its message, and nothing
         // else happens.
         uri = URI(s);
      } catch (throwable: Throwable) {
         W7.i.c(strings[2] + throwable.message);
         return;
      }

      val parsedUri: URI = uri;
      val scheme: String? = parsedUri.getScheme();
      // Kotlin's != compares by value and accepts null, so a URI with no scheme also takes this
      // logging branch.
      if (scheme != strings[7]) {
         W7.i.b(strings[19] + parsedUri.getScheme());
      } else {
         val host: String? = parsedUri.getHost();
         if (host != strings[18]) {
            // A null host also lands here, and the router gets the raw string rather than the
            // parsed URI.
            uriRouter.dispatchMessage(s);
         } else {
            if (parsedUri.getPath() == strings[11]) {
               linkOpener.openLink(s);
            } else {
               var path: String = parsedUri.getPath();
               if (path.startsWith(strings[12])) {
                  // The task gets this handler and the raw string, and it runs through Launcher
                  // instead of inside handle.
                  Launcher.launch(DeepLinkTask(this, s));
               } else {
                  path = parsedUri.getPath();
                  if (path.startsWith(strings[3])) {
                     // Under this prefix, only two exact paths do anything; any other path is
                     // silently ignored.
                     if (parsedUri.getPath() == strings[1]) {
                        dispatcher.updateState(ClearCacheAction);
                        W7.i.b(strings[0]);
                        notifier.show(strings[6]);
                     } else {
                        path = parsedUri.getPath();
                        if (path == strings[8]) {
                           dispatcher.updateState(ResetAction);
                           W7.i.b(strings[14]);
                           notifier.show(strings[17]);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   companion object {
      // String table, decoded once when the class is loaded
      private val strings: Array<String>;

      /**
       * Fills the table chunk by chunk. The char right after each chunk gives the next chunk's
       * length. When the first source runs out, the loop switches once to a second source with a
       * different key, then stops.
       */
      init {
         val decoded = arrayOfNulls<String>(21);
         var count = 0;
         var data = "";
         var dataLength = data.length;
         var chunkLength = 21;
         var index = -1;
         var secondPart = false;
         while (true) {
            val key = if (secondPart) 47 else 122;
            index++;
            decoded[count++] = decode(key, mask(data.substring(index, index + chunkLength)));
            index += chunkLength;
            if (index < dataLength) {
               chunkLength = data[index].code;
            } else if (!secondPart) {
               data = "";
               dataLength = data.length;
               chunkLength = 25;
               index = -1;
               secondPart = true;
            } else {
               break;
            }
         }
         strings = decoded as Array<String>;
      }

      /**
       * Only a single-char chunk is changed, by XOR with 0x63; longer chunks come back as they
       * are.
       */
      private fun mask(s: String): CharArray {
         val chars = s.toCharArray();
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x63).toChar();
         }
         return chars;
      }

      /**
       * Each char is XORed with key XOR a value that cycles with position mod 7, e.g. i=8 gives
       * 20, and with key 122 the mask is 110.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val value: Int;
            when (i % 7) {
               0 -> value = 48;
               1 -> value = 20;
               2 -> value = 28;
               3 -> value = 121;
               4 -> value = 108;
               5 -> value = 123;
               else -> value = 99;
            }

            chars[i] = (chars[i].code xor (key xor value)).toChar();
         }
         return String(chars).intern();
      }
   }
}
