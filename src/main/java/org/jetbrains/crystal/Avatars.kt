package org.jetbrains.crystal

/**
 * What an avatar shows for a name.
 */
object Avatars {
    /**
     * The initials of [name]: the first letters of its first and last words, upper case
     * ("Jane Ann Doe" gives "JD", "jane" gives "J"). A name with no letter or digit gives "".
     */
    fun initials(name: String): String {
        val words = name.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        val first = words.first().first()
        val last = if (words.size > 1) words.last().first().toString() else ""
        return (first + last).uppercase()
    }
}
