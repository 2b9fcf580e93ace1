/*
 * Wraps one tree node and exposes read-only views of it. Every property is a getter that looks up
 * keys from the private strings table on each access, so nothing is cached and each read goes back
 * to the node. The companion object builds the strings table once by splitting and unmasking
 * chunks, and every lookup depends on that index order. Equality and hash code come from the
 * wrapped node, and three comparators order artifacts by name, version text or release date.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W9
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator

class Artifact(private val node: fR) {

	/**
	 * Validity needs a non-empty name and version plus a valid platform, and re-reads all three on
	 * every call.
	 */
	val isValid: Boolean get() = name != "" && version != "" && platform.isValid

	val name: String get() = node.a(strings[48]).str()

	val version: String get() = node.a(strings[25]).str()

	val labels: List<String> get() = node.a(strings[20])?.mapNotNull { it.a(strings[17])?.t() } ?: emptyList()

	/**
	 * When the first key yields an empty string, the label comes from a second key instead.
	 */
	val label: String get() = node.a(strings[14]).str().takeIf { it.isNotEmpty() } ?: node.a(strings[24]).str()

	val hash: String get() = node.findBy(strings[4], strings[1]).str()

	val size: Long get() = node.findBy(strings[4], strings[9]).lng()

	val fileName: String get() = node.a(strings[16]).str("")

	val priority: Int get() = node.findBy(strings[2], strings[10]).longInt()

	val options: fR get() = node.findBy(strings[29], strings[23]).toObj()

	val isEnabled: Boolean get() = node.findBy(strings[42], strings[5]).bool(true)

	val releaseDate
		get() = try {
			LocalDate.parse(node.findBy(strings[7], strings[0]).str(), DateTimeFormatter.ISO_DATE)
		} catch (t: Throwable) {
			t.takeIf { isEnabled }?.let { W9.i.a("${strings[38]}${describe()}${strings[31]}$it") }
			null
		}

	val downloadUrl: String
		get() = node.findBy(strings[42], strings[39]).str(node.a(strings[47]).str())

	val fullName get() = node.a(strings[11]).str(name)

	val description get() = node.a(strings[35]).str(name)

	val title get() = "$fullName $version"

	/**
	 * Used both by toString and by the releaseDate failure message.
	 */
	fun describe() = "$fullName $version${strings[3]}$label"

	val downloadInfo: VsInstallationRegistry? get() = node.a(strings[12]).nullobj()?.let { VsInstallationRegistry(it) }

	val updateInfo: ConfigListReader? get() = node.a(strings[43])?.run { if (d()) ConfigListReader(nullobj()) else null }

	val platform: PatchMetadata get() = PatchMetadata(node.a(strings[4]).nullobj())

	val files: List<ConfigSection> get() = node.a(strings[36]).obj().a(strings[15]).araay().map { ConfigSection(it.nullobj()) }

	val assets: List<ConfigSection> get() = node.a(strings[33]).obj().a(strings[21]).araay().map { ConfigSection(it.nullobj()) }

	val buildNumber: Int get() = node.a(strings[46]).int()

	/**
	 * A new wrapper is built on every access, so statsCount and versionCount reconstruct it each
	 * time too.
	 */
	val stats get() = Version(fileNode)

	val statsCount: Int get() = stats.number

	val fileNode: fR get() = node.a(strings[40]).obj()

	val versionInfo get() = VersionNumber(detailsNode)

	val versionCount: Int get() = versionInfo.number

	val detailsNode: fR get() = node.a(strings[18]).obj()

	val metadataNode: fR get() = node.a(strings[4]).obj().a(strings[34]).obj()

	val entries: Sequence<Pair<String, String>>
		get() = node.a(strings[4]).obj().a(strings[13]).obj().w().asSequence().map { it.key to it.value.t() }

	val timestamp: Instant?
		get() = try {
			// The text has no zone, so the current system offset at call time is applied; the same
			// text can give different instants once the offset changes, for example across
			// daylight saving.
			LocalDateTime
				.from(DateTimeFormatter.ISO_DATE_TIME.parse(node.a(strings[6]).str("")))
				.toInstant(OffsetDateTime.now().offset)
		} catch (t: Throwable) {
			null
		}

	val configNode: fR get() = node.a(strings[27]).obj()

	val settingsNode: fR get() = node.a(strings[44]).obj()

	val array: fQ get() = node.a(strings[28]).obj().a(strings[41]).araay()

	/**
	 * With shared=false the wrapped node itself is returned, so caller changes affect this
	 * artifact; with shared=true the result of node.C() has its strings[16] entry replaced by what
	 * DataUriCache.register returns.
	 */
	fun copyNode(shared: Boolean = false): fR = if (shared) node.C().apply { a(strings[16], DataUriCache.register(a(strings[16]).str())) } else node

	/**
	 * Works on C() of the unshared node, sets strings[26] to strings[49] on it, then serializes
	 * that result.
	 */
	fun sign(): String = copyNode().C()
		.apply { a(strings[26], strings[49]) }
		.let { TreeSerializer.serialize(it) }

	/**
	 * Version is ignored, so two releases of one product match.
	 */
	fun isSameProduct(other: Artifact) = name == other.name && label == other.label

	/**
	 * Two wrappers over equal nodes are equal, which keeps this consistent with hashCode.
	 */
	override operator fun equals(other: Any?) = node == (other as? Artifact)?.node

	override fun hashCode() = node.hashCode()

	override fun toString() = "${strings[45]}${describe()}"

	companion object {
		// Each source holds length-prefixed encrypted chunks; the first chunk's length and the source's key are given alongside
		@Suppress("UNCHECKED_CAST")
		private val strings: Array<String> = run {
			val result = arrayOfNulls<String>(50)
			var count = 0
			for ((source, firstLength, key) in listOf(Triple("", 18, 3), Triple("", 2, 111))) {
				var position = 0
				var chunkLength = firstLength
				while (true) {
					// Chunks from both sources are decoded in order, so each getter's index is the
					// chunk's position in the combined sequence.
					result[count++] = decode(key, prepare(source.substring(position, position + chunkLength)))
					position += chunkLength
					if (position >= source.length) break
					// After each chunk, the next char's code gives the following chunk's length
					// and is skipped: a 3-char first chunk moves position to 3, reads the length
					// there, then continues from 4.
					chunkLength = source[position].code
					position++
				}
			}
			result as Array<String>
		}

		val nameComparator: Comparator<Artifact> = Comparator { first, second -> first.name.compareTo(second.name) }
		/**
		 * Comparison is on the raw text, so "10" sorts before "9".
		 */
		val versionComparator: Comparator<Artifact> = Comparator { first, second -> first.version.compareTo(second.version) }
		/**
		 * compareValues puts null first, so artifacts whose date fails to parse sort before all
		 * dated ones.
		 */
		val dateComparator: Comparator<Artifact> = Comparator { first, second -> compareValues(first.releaseDate, second.releaseDate) }

		private fun prepare(s: String) =
				s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 0x50).toChar() }

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 61
					1 -> 99
					2 -> 42
					3 -> 85
					4 -> 121
					5 -> 70
					else -> 80
				}
				// The mask cycles every seven chars and is combined with the key; for key 3 at
				// index 0 that is 3 xor 61 = 62. Interning makes equal results share one instance.
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
