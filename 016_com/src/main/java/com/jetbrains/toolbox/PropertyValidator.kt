/*
 * Checks known properties against rules read from r. Each rule either holds a single string,
 * tested through the validator under strings[6], or holds an object whose keys pick checks from
 * the validators table. A failed object check adds its strings[14] message, with strings[17]
 * replaced by the property's value. An unknown property, an unknown check or a failed
 * single-string check stops validation at once and returns one fixed entry instead of the messages
 * collected so far.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PropertyValidator(private val properties: Map<String, Any> = emptyMap()) {

    /**
     * Maps each check name to a predicate taking the property's value first and the rule's
     * expected string second; four of the checks are given this instance.
     */
    private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[13] to ExistsCheck,
        strings[3] to TypeCheck,
        strings[8] to ComparisonCheck(this),
        strings[12] to RangeCheck(this),
        strings[16] to ValueCheck(this),
        strings[4] to OrderCheck(this)
    )

    // Returns the failure messages, or a single error entry for an unknown property or check
    fun validate(r: fR): List<String> {
        val failedProps = mutableListOf<String>()

        for (p in r.e()) {
            if (properties.keys.contains(p)) {
                val check = r.a(p)

                if (check.d()) {
                    val validator = r.a(p).asObject()

                    for (action in validator.e()) {
                        // Entries under strings[19] are skipped, so they never trigger the
                        // unknown-check error.
                        if (action == strings[19]) continue
                        if (validators.containsKey(action)) {
                            val validate = validators.getValue(action)
                            val p1 = properties.getValue(p)
                            val value = validator.a(action).getString()

                            if (!validate(p1, value)) {
                                val property = validator.a(strings[14]).getString()
                                // Every occurrence of strings[17] in the message template is
                                // replaced by the property's current value.
                                val cause = property.replace(strings[17], properties[p].toString())
                                failedProps.add(cause)
                            }
                        } else return listOf(strings[7])
                    }
                } else {
                    val type = r.a(p).getString()

                    val validate = validators.getValue(strings[6])
                    val p1 = properties[p] ?: ""

                    if (!validate(p1, type)) return listOf(strings[7])
                }
            } else return listOf(strings[9])
        }

        return failedProps
    }

    private fun compareValues(l: Any, r: Any): Int {
        when {
            // An Int on either side makes both sides integers, so 10 against "9" compares 10 with
            // 9 and gives a positive result, where text order would give a negative one.
            l is Int || r is Int -> return toInt(l).compareTo(toInt(r))
            l is VersionNumber || r is VersionNumber -> return toVersion(l).compareTo(toVersion(r))
            else -> return l.toString().compareTo(r.toString())
        }
    }

    private fun toInt(o: Any): Int {
        return when (o) {
            is Number -> o.toInt()
            is String -> o.toInt(10)
            else -> 0
        }
    }

    private fun toVersion(o: Any): VersionNumber {
        return when (o) {
            is VersionNumber -> return o
            is String -> return VersionNumber(o)
            else -> return VersionNumber.EMPTY
        }
    }

    companion object {
        /**
         * Exposes the private compareValues to callers outside the class.
         */
        fun compareWith(props: PropertyValidator, l: Any, r: Any) = props.compareValues(l, r)
        private val strings = arrayOf(
"q=TxA",
",c~guBw]^_]]",
"Y]ਛER",
"j9XMyAj\n",
"mYCWmRjO|",
"mm@qIkyVm",
"PGRMbV6",
"iHՍU9eC8",
"J^Ai,\r\n",
"hdJ?PbuvK",
"-&ݨ鑓dNV",
"c?nQQ~W@",
"?نpȞ͝啚~",
"f*~мVJI",
"%RFcGASof",
"YwumoT>&",
"'Խڎ\n<init",
"1VPuVSbnz",
"|kQ'O!{r1",
)
    }

}
