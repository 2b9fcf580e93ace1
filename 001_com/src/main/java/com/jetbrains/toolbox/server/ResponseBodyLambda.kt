/*
 * Completes an HTTP exchange from a request result. A failed result logs a warning and gets the
 * handler's 404. When no body was asked for, it sends a bare 200. A missing body gets a 500, and
 * otherwise the body is streamed with status 200. Header strings come from a table that is built
 * once when the class loads.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import d.Request
import d.RequestDetails
import e.Buffers
import org.tinylog.Logger
import org.tinylog.Supplier

internal class ResponseBodyLambda(private val handler: LocalHttpHandler, private val exchange: HttpExchange, private val withBody: Boolean) : (Request, RequestDetails) -> Any {
   override fun invoke(request: Request, response: RequestDetails): Any {
      if (!response.isSuccessful()) {
         Logger.warn(Supplier { "Could not process request ${this.exchange.requestURI}" })
         handler.to404(exchange)
         return Unit
      }

      if (!withBody) {
         handler.sendStatus(exchange, 200)
         return Unit
      }

      val body = response.body() ?: run {
         handler.sendStatus(exchange, 500)
         return Unit
      }

      // use closes the body after streaming, even when writing fails.
      return body.use {
         this.exchange.responseHeaders.set(strings[4], body.contentType()?.toString() ?: strings[2])
         // A length of 0 makes HttpServer send the body chunked, because its size is not known in
         // advance.
         this.exchange.sendResponseHeaders(200, 0L)
         Buffers.buffer(Buffers.sink(this.exchange.responseBody)).use { output ->
            body.source().readAll(output)
         }
      }
   }

   companion object {
      @JvmStatic
      private val strings: Array<String?>

      // Decodes the masked string table
      init {
         // Each pass decodes one chunk whose length is the char just before it, except the first
         // chunk, whose length is preset. Once one packed string is used up, a second one with its
         // own key and first length fills the remaining slots.
         val decoded = arrayOfNulls<String>(5)
         var count = 0
         var packed = ""
         var length = "".length
         var chunk = '\u000f'.code
         var offset = -1
         var key = 120
         var lastPart = false
         while (true) {
            offset++
            decoded[count++] = decode(key, unmask(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
               chunk = packed[offset].code
               continue
            }
            if (lastPart) {
               break
            }
            packed = ""
            length = "".length
            chunk = '\b'.code
            offset = -1
            key = 117
            lastPart = true
         }
         strings = decoded
      }

      private fun unmask(text: String): CharArray {
         val chars = text.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
         }
         return chars
      }

      /**
       * XORs each char with the key combined with a salt that repeats every seven positions, then
       * interns the result.
       */
      private fun decode(key: Int, chars: CharArray): String {
         for (index in chars.indices) {
            val salt = when (index % 7) {
               0 -> 9
               1 -> 122
               2 -> 47
               3 -> 49
               4 -> 14
               5 -> 13
               else -> 103
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
         }
         return String(chars).intern()
      }
   }
}
