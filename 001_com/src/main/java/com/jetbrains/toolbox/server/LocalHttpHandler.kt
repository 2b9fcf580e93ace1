/*
 * Forwards local HTTP requests that arrive under a random per-instance path to an HttpDownloader
 * aimed at baseUrl. handle wraps routeRequest, so any failure ends with a 404 attempt, a log entry
 * and a closed exchange. routeRequest drops the random segment, joins the rest onto baseUrl, picks
 * a mode from the request method and passes the exchange to a ResponseBodyWriter through
 * executor.execute.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.HttpDownloader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import d.JW
import java.util.UUID
import org.tinylog.Logger

class LocalHttpHandler(private val name: String, private val baseUrl: String, private val executor: HttpDownloader, private val tokenSupplier: () -> String) : HttpHandler {
	/**
	 * Random per instance, so each handler's getPath differs and only requests carrying this value
	 * are forwarded.
	 */
	private val uuid = UUID.randomUUID().toString()
	fun getPath(): String = "/$uuid"
	fun getBaseUrl(): String = baseUrl

	private fun sendNotFound(exchange: HttpExchange) {
		sendStatus(exchange, 404)
	}

	private fun sendStatus(exchange: HttpExchange, statusCode: Int) {
		exchange.sendResponseHeaders(statusCode, -1L)
		exchange.close()
	}

	/**
	 * The finally block closes the exchange on every path, including an early return or the catch.
	 * An error while sending the 404 is swallowed, so the original Throwable is still logged.
	 */
	override fun handle(exchange: HttpExchange) {
		try {
			try {
				routeRequest(exchange)
			} catch (t: Throwable) {
				try {
					sendNotFound(exchange)
				} catch (tt: Throwable) {
				}
				Logger.a(t, FailureMessage(exchange, t))
			}
		} finally {
			exchange.close()
		}
	}

	private fun String.stripPrefix(prefix: String): String? {
		return if (startsWith(prefix))
			substring(prefix.length)
		else
			null
	}

	private fun routeRequest(exchange: HttpExchange) {
		// A null path, or one that lacks the uuid prefix once the regex match is removed, gets a
		// 404 before any upstream work.
		val amended = exchange.requestURI.path
				?.trimStart(*charArrayOf())
				?.replace(Regex(strings[8]), "")
				?.stripPrefix(uuid)
				?.trimStart(*charArrayOf())
				?: return sendNotFound(exchange)

		val fullPath = "${baseUrl.trimEnd(*charArrayOf())}/$amended"
		Logger.a(ExchangeMessage(this, exchange, fullPath))
		val endpoint = lazy { JW(fullPath) }
		// A method equal to strings[11], ignoring case, calls a() and sets isReceived to true. A
		// method equal to strings[5] calls b() and sets it to false. Any other method gets a 502
		// and runs nothing.
		val isReceived = if (exchange.requestMethod.equals(strings[11], true)) {
			endpoint.value.a()
			true
		} else if (exchange.requestMethod.equals(strings[5], true)) {
			endpoint.value.b()
			false
		} else {
			sendStatus(exchange, 502)
			return
		}

		executor.execute(endpoint.value, ResponseBodyWriter(this, exchange, isReceived))
	}

	companion object {
		private val strings: Array<String> = decodeStrings()

		// Unpacks the length-prefixed string table in two passes with different keys.
		private fun decodeStrings(): Array<String> {
			val table = Array(12, { "" })
			var index = 0
			var data = ""
			var length = "".length
			var size = 2
			var pos = -1
			var key = 90
			var lastPart = false
			while (true) {
				pos++
				table[index++] = decode(key, toChars(data.substring(pos, pos + size)))
				pos += size
				if (pos < length) {
					size = data[pos].code
					continue
				}
				if (lastPart) {
					return table
				}
				data = ""
				length = "".length
				size = 12
				pos = -1
				key = 82
				lastPart = true
			}
		}

		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x65).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 18
					1 -> 85
					2 -> 40
					3 -> 19
					4 -> 120
					5 -> 81
					else -> 101
				}
				// With key 90, position 0 is xored with 90 xor 18 = 72, and the masks repeat every
				// seven characters.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
