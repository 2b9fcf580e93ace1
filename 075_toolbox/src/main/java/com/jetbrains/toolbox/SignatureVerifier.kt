/*
 * Checks a signature byte array and returns the bytes read from it, but only after every signer's
 * signature verifies and each signer certificate chains to a trusted root read from the
 * constructor's stream. verify reads the data, collects the bundled certificates, then for each
 * signer finds its certificate, verifies it with a TrustedNameResolver limiting the accepted
 * algorithm names, and calls buildCertPath against the root. Messages and PKIX type names come
 * from the companion's encoded string table, which also holds a shared VerifierFactory.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.Certificate
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.b.b.a.Rn
import org.b.c.Rx
import org.b.c.a.RJ
import org.b.c.a.Rv
import org.b.g.a.Tk
import org.b.i.b.Vk
import org.tinylog.a.W7

class SignatureVerifier internal constructor(trustedRootStream: InputStream) {
	
	/**
	 * The root is loaded on first use by getRootCertificate, so the stream is read only when the
	 * first signer reaches the chain check; Kotlin's lazy runs that load once, even across
	 * threads.
	 */
	private val lazyRoot = lazy(CertificateLoader(trustedRootStream))
	
	companion object {
		private val strings: Array<String>
		
		// Encoded string table, read in two parts with different keys
		init {
			// Entries are cut from the data one after another, each entry's length being the char
			// code just before it; the first part's first length and key are set up front, and
			// when it runs out the second part starts with its own length and key, whose end stops
			// the loop.
			val table = arrayOfNulls<String>(17)
			var count = 0
			var data = ""
			var length = data.length
			var chunkLength = 'Q'.code
			var index = -1
			var key = 65
			var secondPart = false
			while (true) {
				index++
				table[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < length) {
					chunkLength = data[index].code
					continue
				}
				if (secondPart) break
				secondPart = true
				data = ""
				length = data.length
				chunkLength = '0'.code
				index = -1
				key = 39
			}
			strings = table as Array<String>
		}
		
		val factory = VerifierFactory()
		
		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				// A single-char entry gets an extra xor before the shared decode.
				chars[0] = (chars[0].code xor 0x3b).toChar()
			}
			return chars
		}
		
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// Each char is xored with the key combined with a mask picked by its position
				// modulo 7, so the mask pattern repeats every seven chars.
				val mask = when (index % 7) {
					0 -> 33
					1 -> 18
					2 -> 126
					3 -> 65
					4 -> 49
					5 -> 93
					else -> 59
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
	
	/**
	 * A root that is not an X509 certificate fails here with ClassCastException.
	 */
	private fun getRootCertificate() = lazyRoot.value as X509Certificate
	
	fun verify(signature: ByteArray): ByteArray {
		val digestProvider = Tk()
		val signedData = try {
			Rx(digestProvider, signature)
		} catch (e: Throwable) {
			W7.i.c(e, strings[15] + e.message)
			ErrorReporter.wrapError(strings[6], e)
		}
		
		// The bytes are read in full and the stream closed before any signer is checked; they are
		// returned only if every check below passes.
		val data = (signedData.d().b() as InputStream).use { inputStream ->
			Vk.b(inputStream)
		}
		
		val certificates =
			Rn().a(signedData.b()).a()
		val storedCertificates: MutableCollection<out Certificate> = certificates.getCertificates(null)
		
		// Every bundled certificate is cast to X509 and offered as a possible intermediate for
		// each chain.
		val certSet = storedCertificates.map { it as X509Certificate }.toSet()
		
		val onOffs = signedData.a()
		val readers = onOffs.toList()
		
		// Input with no signers is rejected instead of being returned unchecked.
		if (readers.isEmpty())
			throw IllegalStateException(strings[12])
		
		
		val nameResolver = TrustedNameResolver()
		
		// Signers are checked in order and the first failure throws with that signer's index, e.g.
		// a bad second signer yields the message ending in 1.
		readers.forEachIndexed { i, signer ->
			val certificate = certificates.getCertificates(
				Rv().a(signer.a())
			).firstOrNull() ?: throw IllegalStateException(strings[3] + i)
			val verifier = RJ(digestProvider)
			verifier.a(nameResolver)
			val success = signer.b(verifier.a(certificate as X509Certificate))
			if (!success) {
				throw IllegalStateException(strings[7] + i)
			}
			
			// The built path is discarded; the call matters because CertPathBuilder.build throws
			// when no path to the root exists.
			buildCertPath(
				certificate,
				setOf(getRootCertificate()),
				certSet
			)
			
		}
		
		return data
		
	}
	
	private fun buildCertPath(
		certificate: X509Certificate,
		trustAnchorCerts: Set<X509Certificate>,
		intermediateCerts: Set<X509Certificate>
	): PKIXCertPathBuilderResult {
		// The selector matches exactly this certificate, so any path found must end at it; anchors
		// carry no name constraints.
		val targetSelector = X509CertSelector()
		targetSelector.setCertificate(certificate)
		
		val pkixBuilderParams = PKIXBuilderParameters(
			trustAnchorCerts.map { TrustAnchor(it, null) }.toSet(),
			targetSelector
		)
		// No CRL or OCSP lookup is made while the path is built.
		pkixBuilderParams.isRevocationEnabled = false
		pkixBuilderParams.addCertStore(
			CertStore.getInstance(
				strings[11],
				CollectionCertStoreParameters(intermediateCerts)
			)
		)
		
		return CertPathBuilder.getInstance(strings[13]).build(pkixBuilderParams) as PKIXCertPathBuilderResult
	}
}
