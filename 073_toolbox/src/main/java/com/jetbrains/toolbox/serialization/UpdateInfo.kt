/*
 * Holds one update's metadata as a serializable value ordered by its build strings, and exposes
 * parts of it through DescribedItem under other names: source is signature, timestamp is sizeBytes
 * and events is files. The companion's write encodes the eleven fields by descriptor index. It
 * writes the first eight unconditionally, and writes signature, tags and checksum only when they
 * differ from their defaults or the encoder asks for defaults. toString labels the fields with
 * entries from a string table built when the companion initializes, and equals and hashCode cover
 * all eleven fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.StringSerializer
import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.auth.AuthTokenSerializer

@Serializable
class UpdateInfo(
	@SerialName("application_id")
        val applicationId: String,
	@SerialName("from_build")
        val fromBuild: String,
	@SerialName("to_build")
        val toBuild: String,
	val channel: EventContext,
	val os: String,
	override val title: String,
	val sizeBytes: Long,
	val files: List<ArgumentPair>,
	val signature: AuthToken? = null,
	val tags: List<String> = emptyList(),
	val checksum: SearchConfig? = null,
) : Comparable<UpdateInfo>, DescribedItem {
	/**
	 * Return true if the application id and both builds are non-empty.
	 */
	val isValid: Boolean
		get() = applicationId.isNotEmpty() &&
				fromBuild.isNotEmpty() &&
				toBuild.isNotEmpty()

	override val source: AuthToken?
		get() = signature
	/**
	 * Reports sizeBytes, so readers of DescribedItem.timestamp get the byte size.
	 */
	override val timestamp: Long
		get() = sizeBytes
	override val events: List<ArgumentPair>
		get() = files

	companion object {
		private val strings: Array<String> = loadStrings()

		@JvmStatic
		fun write(self: UpdateInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			// Indices 0 to 10 follow constructor order and must match the element order in
			// serialDesc.
			output.encodeStringElement(serialDesc, 0, self.applicationId)
			output.encodeStringElement(serialDesc, 1, self.fromBuild)
			output.encodeStringElement(serialDesc, 2, self.toBuild)
			// channel goes through ReleaseChannelSerializer, so it is written as its enum ordinal.
			output.encodeSerializableElement(serialDesc, 3, ReleaseChannelSerializer, self.channel)
			output.encodeStringElement(serialDesc, 4, self.os)
			output.encodeStringElement(serialDesc, 5, self.title)
			output.encodeLongElement(serialDesc, 6, self.sizeBytes)
			output.encodeSerializableElement(serialDesc, 7, ArrayListSerializer(ActionSerializer), self.files)
			// Omitting a default field depends on the decoder restoring the constructor default,
			// which is null for signature.
			if (self.signature != null || output.shouldEncodeElementDefault(serialDesc, 8)) {
				output.encodeNullableSerializableElement(serialDesc, 8, AuthTokenSerializer, self.signature)
			}
			// This is a list equality check, so any empty tags list counts as the default and is
			// skipped unless shouldEncodeElementDefault returns true.
			if (self.tags != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 9)) {
				output.encodeSerializableElement(serialDesc, 9, ArrayListSerializer(StringSerializer), self.tags)
			}
			if (self.checksum != null || output.shouldEncodeElementDefault(serialDesc, 10)) {
				output.encodeNullableSerializableElement(serialDesc, 10, SyncPayloadSerializer, self.checksum)
			}
		}

		private fun xorChars(str: String): CharArray {
			val chars: CharArray = str.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].toInt() xor 111).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val keyDiff: Int = when (i % 7) {
					0 -> 33
					1 -> 24
					2 -> 64
					3 -> 31
					4 -> 7
					5 -> 71
					else -> 111
				}
				chars[i] = (key xor keyDiff xor chars[i].toInt()).toChar()
			}
			return String(chars).intern()
		}

		// Decodes the string table from two encoded pools; each chunk's length is stored in the character before it
		@Suppress("UNCHECKED_CAST")
		private fun loadStrings(): Array<String> {
			val strArr = arrayOfNulls<String>(23)
			var count = 0
			var encoded = ""
			var chunkLength = 4
			var position = -1
			var key = 68
			var lastPool = false
			while (true) {
				position++
				strArr[count++] = decodeString(key, xorChars(encoded.substring(position, position + chunkLength)))
				position += chunkLength
				// As in the enum serializer, the char after each chunk gives the next chunk's
				// length.
				if (position < encoded.length) {
					chunkLength = encoded[position].toInt()
				} else if (lastPool) {
					return strArr as Array<String>
				} else {
					lastPool = true
					encoded = ""
					chunkLength = 5
					position = -1
					key = 125
				}
			}
		}
	}

	/**
	 * fromBuild decides the order, and toBuild is compared only when the two fromBuild strings are
	 * exactly equal. For example, two updates from the same build are ordered by their target
	 * builds.
	 */
	override operator fun compareTo(other: UpdateInfo) = if (fromBuild == other.fromBuild) {
		VersionSource(toBuild).compareTo(VersionSource(other.toBuild))
	} else {
		VersionSource(fromBuild).compareTo(VersionSource(other.fromBuild))
	}

	/**
	 * Prints events and source, which are files and signature, between label strings from the
	 * table.
	 */
	override fun toString() = "${strings[7]}$applicationId${strings[5]}$fromBuild${strings[19]}$toBuild${strings[21]}$channel${strings[10]}$os${strings[20]}$title${strings[12]}$sizeBytes${strings[15]}$events${strings[3]}$source${strings[2]}$tags${strings[6]}$checksum"

	/**
	 * Folds the same eleven values that equals compares with multiplier 31, so equal objects hash
	 * equally. A null signature or checksum contributes 0 through Kotlin's nullable hashCode.
	 */
	override fun hashCode() = applicationId.hashCode().let { result ->
		result * 31 + fromBuild.hashCode()
	}.let { result ->
		result * 31 + toBuild.hashCode()
	}.let { result ->
		result * 31 + channel.hashCode()
	}.let { result ->
		result * 31 + os.hashCode()
	}.let { result ->
		result * 31 + title.hashCode()
	}.let { result ->
		result * 31 + sizeBytes.hashCode()
	}.let { result ->
		result * 31 + events.hashCode()
	}.let { result ->
		result * 31 + source.hashCode()
	}.let { result ->
		result * 31 + tags.hashCode()
	}.let { result ->
		result * 31 + checksum.hashCode()
	}

	/**
	 * compareTo looks only at the builds, so a result of 0 does not imply that equals is true.
	 */
	override fun equals(other: Any?) = this === other || other is UpdateInfo &&
		applicationId == other.applicationId &&
		fromBuild == other.fromBuild &&
		toBuild == other.toBuild &&
		channel == other.channel &&
		os == other.os &&
		title == other.title &&
		sizeBytes == other.sizeBytes &&
		events == other.events &&
		source == other.source &&
		tags == other.tags &&
		checksum == other.checksum
}
