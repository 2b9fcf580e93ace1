/*
 * Defines a closed set of analytics tab values, each a singleton that hands one key/value pair to
 * EventData. The key and each tab value are strings held in the companion and produced at
 * initialization by running the buffer helper and then the XOR decoder.
 */
package com.jetbrains.toolbox.analytics

/**
 * The private constructor leaves the four nested objects as the only instances, so a when over Tab
 * needs no else branch.
 */
sealed class Tab private constructor(value: String) : EventData(analyticsKey to value) {
    object Overview : Tab(overviewName)

    object Settings : Tab(settingsName)

    object About : Tab(aboutName)

    object Versions : Tab(versionsName)

    companion object {
        /**
         * All tabs share this decoded key, and only the paired value differs per object.
         */
        private val analyticsKey: String = decodeString(40, toCharBuffer("", 0x18), intArrayOf(41, 79, 65, 11, 71, 82, 24))
        private val overviewName: String = decodeString(23, toCharBuffer("", 0x10), intArrayOf(56, 104, 110, 12, 13, 111, 16))
        private val settingsName: String = decodeString(26, toCharBuffer("", 3), intArrayOf(11, 21, 88, 26, 34, 96, 3))
        private val aboutName: String = decodeString(46, toCharBuffer("", 0x3b), intArrayOf(29, 11, 52, 26, 9, 38, 59))
        private val versionsName: String = decodeString(1, toCharBuffer("", 0x24), intArrayOf(107, 74, 49, 40, 56, 121, 36))

        // Single-character inputs are additionally XORed with the mask.
        private fun toCharBuffer(s: String, mask: Int): CharArray { val str = charArrayOf( *s . toCharArray ( ) ); if ( str . size < 2 ) str [ 0 ] = (str [ 0 ] . code xor mask ) . toChar ( ); return str }
        // Each char is XORed with the key combined with a value chosen by its position modulo 7.
        private fun decodeString(key: Int, str: CharArray, positionKeys: IntArray): String { val l = str . size; for ( i in 0 until l ) str [ i ] = (str [ i ] . code xor ( key xor positionKeys [ i % 7 ] ) ) . toChar ( ); return String (str) . intern ( ) }
    }
}
