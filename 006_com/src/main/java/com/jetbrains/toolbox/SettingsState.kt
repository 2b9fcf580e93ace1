/*
 * Holds a settings record of fourteen fields: nullable texts, boolean flags, a tag, a string list
 * and a label. The serialization library reads it through the bit-masked constructor and writes it
 * through write$Self. Default texts come from a companion string table that is built once when the
 * class loads, before any constructor or encoder reads it. Callers can change single flags and
 * texts by key through setProperty, which parses JSON primitives. equals, hashCode and toString
 * cover all fourteen fields, so two records are equal only when every value matches.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer
import c.b.e.Json
import c.b.e.JsonElement
import c.b.e.boolean
import c.b.e.jsonPrimitive

@Serializable
class SettingsState {

	/**
	 * The defaults here are the same ones applied by both constructors and skipped by write$Self,
	 * apart from the table entry used to test tag and label.
	 */
	private var title: String? = null
	private var visible = true
	private var animated = true
	private var cancellable = true
	private var closable = true
	private var description: String? = null
	private var expandable = false
	private var pinned = false
	private var selectable = false
	/**
	 * Anyone can read this, but only code inside the class can assign it; it defaults to table
	 * entry 3.
	 */
	var tag: String = strings[3]
		private set
	var items: List<String> = ArrayList()
		private set
	private var summary: String? = null
	private var label: String = strings[15]
	private var active = false

	@Deprecated(
		message = "This synthesized declaration should not be used directly",
		replaceWith = ReplaceWith(""),
		level = DeprecationLevel.HIDDEN
	)
	/**
	 * Each bit of seen1 marks whether the decoder supplied the matching field, in declaration
	 * order: 1 is title, 2 visible, and so on up to 8192 for active. A field whose bit is clear
	 * gets its default. For example, seen1 = 3 keeps the decoded title and visible and gives the
	 * other twelve fields their defaults.
	 */
	constructor(
		seen1: Int,
		title: String?,
		visible: Boolean,
		animated: Boolean,
		cancellable: Boolean,
		closable: Boolean,
		description: String?,
		expandable: Boolean,
		pinned: Boolean,
		selectable: Boolean,
		tag: String?,
		items: List<String>?,
		summary: String?,
		label: String?,
		@SerialName("__MIGRATED__") active: Boolean,
		serializationConstructorMarker: SerializationConstructorMarker?
	) {
		// Whenever this call returns non-null, every supplied field is reset to its default right
		// after assignment, so decoded values survive only when it returns null.
		val internTable = DebugFlags.IS_INTERN_TABLE_ENABLED()
		if ((seen1 and 1) != 0) {
			this.title = title
			if (internTable != null) {
				this.title = null
			}
		} else {
			this.title = null
		}
		if ((seen1 and 2) != 0) {
			this.visible = visible
			if (internTable != null) {
				this.visible = true
			}
		} else {
			this.visible = true
		}
		if ((seen1 and 4) != 0) {
			this.animated = animated
			if (internTable != null) {
				this.animated = true
			}
		} else {
			this.animated = true
		}
		if ((seen1 and 8) != 0) {
			this.cancellable = cancellable
			if (internTable != null) {
				this.cancellable = true
			}
		} else {
			this.cancellable = true
		}
		if ((seen1 and 16) != 0) {
			this.closable = closable
			if (internTable != null) {
				this.closable = true
			}
		} else {
			this.closable = true
		}
		if ((seen1 and 32) != 0) {
			this.description = description
			if (internTable != null) {
				this.description = null
			}
		} else {
			this.description = null
		}
		if ((seen1 and 64) != 0) {
			this.expandable = expandable
			if (internTable != null) {
				this.expandable = false
			}
		} else {
			this.expandable = false
		}
		if ((seen1 and 128) != 0) {
			this.pinned = pinned
			if (internTable != null) {
				this.pinned = false
			}
		} else {
			this.pinned = false
		}
		if ((seen1 and 256) != 0) {
			this.selectable = selectable
			if (internTable != null) {
				this.selectable = false
			}
		} else {
			this.selectable = false
		}
		if ((seen1 and 512) != 0) {
			// The !! throws if bit 512 is set but the decoder passed null; items and label below
			// follow the same rule.
			this.tag = tag!!
			if (internTable != null) {
				this.tag = strings[3]
			}
		} else {
			this.tag = strings[3]
		}
		if ((seen1 and 1024) != 0) {
			this.items = items!!
			if (internTable != null) {
				this.items = ArrayList()
			}
		} else {
			this.items = ArrayList()
		}
		if ((seen1 and 2048) != 0) {
			this.summary = summary
			if (internTable != null) {
				this.summary = null
			}
		} else {
			this.summary = null
		}
		if ((seen1 and 4096) != 0) {
			this.label = label!!
			if (internTable != null) {
				this.label = strings[15]
			}
		} else {
			this.label = strings[15]
		}
		if ((seen1 and 8192) != 0) {
			this.active = active
			if (internTable != null) {
				this.active = false
			}
		} else {
			this.active = false
		}
	}

	/**
	 * Assigns every argument directly with no checks, so a caller can pass any list, including one
	 * it keeps changing.
	 */
	constructor(
		title: String? = null,
		visible: Boolean = true,
		animated: Boolean = true,
		cancellable: Boolean = true,
		closable: Boolean = true,
		description: String? = null,
		expandable: Boolean = false,
		pinned: Boolean = false,
		selectable: Boolean = false,
		tag: String = strings[3],
		items: List<String> = ArrayList(),
		summary: String? = null,
		label: String = strings[15],
		active: Boolean = false
	) {
		this.title = title
		this.visible = visible
		this.animated = animated
		this.cancellable = cancellable
		this.closable = closable
		this.description = description
		this.expandable = expandable
		this.pinned = pinned
		this.selectable = selectable
		this.tag = tag
		this.items = items
		this.summary = summary
		this.label = label
		this.active = active
	}

	// Parameterless constructor that applies every default value
	constructor() : this(title = null)


	/**
	 * Compares field against table entries and assigns the parsed primitive, and does nothing for
	 * an unknown key. Only eleven fields can be reached this way: items, summary and label are
	 * not. A non-primitive element makes jsonPrimitive throw, and so does boolean when a flag key
	 * gets content other than true or false.
	 */
	fun setProperty(field: String, value: JsonElement) {
		when (field) {
			strings[2] -> animated = value.jsonPrimitive.boolean
			strings[5] -> active = value.jsonPrimitive.boolean
			strings[36] -> cancellable = value.jsonPrimitive.boolean
			// Takes the primitive's raw content, so a JSON string and a JSON number both become
			// plain text here.
			strings[4] -> tag = value.jsonPrimitive.content
			strings[18] -> selectable = value.jsonPrimitive.boolean
			strings[23] -> expandable = value.jsonPrimitive.boolean
			strings[22] -> closable = value.jsonPrimitive.boolean
			strings[25] -> description = value.jsonPrimitive.content
			strings[16] -> title = value.jsonPrimitive.content
			strings[19] -> visible = value.jsonPrimitive.boolean
			strings[6] -> pinned = value.jsonPrimitive.boolean
		}
	}

	fun getDescriptionValue(): String? {
		return description
	}

	fun setDescription(description: String?) {
		this.description = description
	}

	fun getLabelValue(): String {
		return label
	}

	fun setSummary(summary: String?) {
		this.summary = summary
	}

	fun setLabel(label: String) {
		this.label = label
	}

	override fun toString(): String {
		// Puts a table entry before each field value in declaration order; null fields print as
		// "null".
		return strings[29] + title + strings[26] + visible + strings[27] + animated + strings[24] + cancellable + strings[11] + closable + strings[34] + description + strings[13] + expandable + strings[30] + pinned + strings[9] + selectable + strings[7] + tag + strings[14] + items + strings[10] + summary + strings[0] + label + strings[20] + active + ""
	}

	/**
	 * Folds the fields in declaration order with multiplier 31. Null and false add 0 and true adds
	 * 1, so a title of null followed by visible true and animated true gives 0, then 1, then 32
	 * before the remaining fields are folded in.
	 */
	override fun hashCode(): Int {
		var result = if ((title != null)) title.hashCode() else 0
		result = 31 * result + if (visible) 1 else 0
		result = 31 * result + if (animated) 1 else 0
		result = 31 * result + if (cancellable) 1 else 0
		result = 31 * result + if (closable) 1 else 0
		result = 31 * result + if ((description != null)) description.hashCode() else 0
		result = 31 * result + if (expandable) 1 else 0
		result = 31 * result + if (pinned) 1 else 0
		result = 31 * result + if (selectable) 1 else 0
		result = 31 * result + tag.hashCode()
		result = 31 * result + items.hashCode()
		result = 31 * result + if ((summary != null)) summary.hashCode() else 0
		result = 31 * result + label.hashCode()
		result = 31 * result + if (active) 1 else 0
		return result
	}

	/**
	 * Checks the same fourteen fields as hashCode, which keeps equal records hashing alike; items
	 * is compared with list equality.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is SettingsState) return false

		return (title == other.title && visible == other.visible && animated == other.animated && cancellable == other.cancellable && closable == other.closable && description == other.description && expandable == other.expandable && pinned == other.pinned && selectable == other.selectable && tag == other.tag && items == other.items && summary == other.summary && label == other.label && active == other.active)
	}

	companion object {

		/**
		 * Filled once by the init block below, and read by the defaults, setProperty, toString and
		 * write$Self.
		 */
		private val strings: Array<String>

		init {
			// Fills the 38 slots in order from two encoded sources, each with its own first chunk
			// length and key. Every chunk begins one character past the previous one. The skipped
			// character's code gives the length of the next chunk, and the loop ends after the
			// second source runs out.
			val table = arrayOfNulls<String>(38)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = 21
			var position = -1
			var key = 43
			var secondPart = false
			while (true) {
				position++
				val chunk = encoded.substring(position, position + chunkLength)
				table[count++] = decodeChars(key, prepareKey(chunk))
				position += chunkLength
				// When the source is used up, the loop switches once to the second source and
				// resets position to -1, so that the next position++ starts again at 0.
				if (position < length) {
					// The character after each chunk holds the length of the next chunk
					chunkLength = encoded[position].code
					continue
				}
				if (secondPart) {
					break
				}
				secondPart = true
				encoded = ""
				length = encoded.length
				chunkLength = 29
				position = -1
				key = 5
			}
			@Suppress("UNCHECKED_CAST")
			val decoded = table as Array<String>
			strings = decoded
		}

		/**
		 * With encodeDefaults off, write$Self leaves out every field equal to its default unless
		 * the format asks for defaults.
		 */
		val json: Json = Json {
			encodeDefaults = false
		}

		@JvmStatic
		fun `write$Self`(self: SettingsState, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			if ((self.title != null) || output.shouldEncodeElementDefault(serialDesc, 0)) {
				output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.title)
			}
			if (!self.visible || output.shouldEncodeElementDefault(serialDesc, 1)) {
				output.encodeBooleanElement(serialDesc, 1, self.visible)
			}
			if (!self.animated || output.shouldEncodeElementDefault(serialDesc, 2)) {
				output.encodeBooleanElement(serialDesc, 2, self.animated)
			}
			if (!self.cancellable || output.shouldEncodeElementDefault(serialDesc, 3)) {
				output.encodeBooleanElement(serialDesc, 3, self.cancellable)
			}
			if (!self.closable || output.shouldEncodeElementDefault(serialDesc, 4)) {
				output.encodeBooleanElement(serialDesc, 4, self.closable)
			}
			if ((self.description != null) || output.shouldEncodeElementDefault(serialDesc, 5)) {
				output.encodeNullableSerializableElement(serialDesc, 5, StringSerializer, self.description)
			}
			if (self.expandable || output.shouldEncodeElementDefault(serialDesc, 6)) {
				output.encodeBooleanElement(serialDesc, 6, self.expandable)
			}
			if (self.pinned || output.shouldEncodeElementDefault(serialDesc, 7)) {
				output.encodeBooleanElement(serialDesc, 7, self.pinned)
			}
			if (self.selectable || output.shouldEncodeElementDefault(serialDesc, 8)) {
				output.encodeBooleanElement(serialDesc, 8, self.selectable)
			}
			// The default is tested with table entry 28, while the constructors assign entry 3;
			// label below likewise tests entry 35 against the constructors' entry 15.
			if (self.tag != strings[28] || output.shouldEncodeElementDefault(serialDesc, 9)) {
				output.encodeStringElement(serialDesc, 9, self.tag)
			}
			// List equality treats any empty list as the default, whatever its class.
			if (self.items != ArrayList<Any>() || output.shouldEncodeElementDefault(serialDesc, 10)) {
				output.encodeSerializableElement(serialDesc, 10, ArrayListSerializer(StringSerializer), self.items)
			}
			if ((self.summary != null) || output.shouldEncodeElementDefault(serialDesc, 11)) {
				output.encodeNullableSerializableElement(serialDesc, 11, StringSerializer, self.summary)
			}
			if (self.label != strings[35] || output.shouldEncodeElementDefault(serialDesc, 12)) {
				output.encodeStringElement(serialDesc, 12, self.label)
			}
			if (self.active || output.shouldEncodeElementDefault(serialDesc, 13)) {
				output.encodeBooleanElement(serialDesc, 13, self.active)
			}
		}

		/**
		 * Changes only a one-character chunk, whose single character is XORed with 45. Longer
		 * chunks are returned unchanged, and an empty chunk would throw on index 0.
		 */
		private fun prepareKey(text: String): CharArray {
			val charArray = text.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 45).toChar()
			}
			return charArray
		}

		/**
		 * XORs each character with the source key combined with the position key. For example,
		 * index 8 uses key xor getKey(1), which is key xor 120. The result is interned, so equal
		 * decoded texts share one instance.
		 */
		private fun decodeChars(key: Int, chars: CharArray): String {
			val count = chars.size
			var index = 0
			while (index < count) {
				chars[index] = chars[index].code.xor(key.xor(getKey(index))).toChar()
				index++
			}
			return String(chars).intern()
		}

		/**
		 * Repeats every seven positions, so indexes 0, 7 and 14 all get 73.
		 */
		private fun getKey(index: Int): Int {
			return when (index % 7) {
				0 -> 73
				1 -> 120
				2 -> 99
				3 -> 93
				4 -> 127
				5 -> 54
				else -> 45
			}
		}
	}
}
