/*
 * Produces one X.509 certificate from the given stream. It looks up a CertificateFactory by the
 * first decoded table entry, parses the stream, and closes the stream when it is done. It is a
 * Function0, so loading is deferred until the certificate is actually requested.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class CertificateLoader(val value: InputStream) : Function0<java.security.cert.X509Certificate> {
	/**
	 * use closes the stream even if parsing throws; the cast fails with ClassCastException if the
	 * factory yields a non-X.509 certificate.
	 */
	override operator fun invoke(): java.security.cert.X509Certificate = value.use {  
		CertificateFactory.getInstance(strings[0]).generateCertificate(value) as java.security.cert.X509Certificate
	}
	
	companion object {
		// Decodes the packed string table; every entry after the first is prefixed by its length
		private val strings: Array<String> = run {
			val str = ""
			var i = 0
			var length = 5
			var j = -1
			// The table has room for two entries, and the first entry's length is fixed at 5.
			val arr = arrayOfNulls<String>(2)
			while (true) {
				j++
				arr[i++] = decryptString(11, xorChars(str.substring(j, j + length)))
				j += length
				if (j >= str.length) break
				// The character after each entry gives the length of the next entry as its
				// character code.
				length = str[j].toInt()
			}
			@Suppress("UNCHECKED_CAST")
			arr as Array<String>
		}
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 58).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 70
				1 -> 88
				2 -> 122
				3 -> 8
				4 -> 29
				5 -> 115
				else -> 58
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
