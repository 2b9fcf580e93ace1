/*
 * Describes a named set of ResourceSpec rules with two flags, a ServiceConfig, optional
 * CacheOptions and a string options map. Equality and hashing use all seven constructor
 * properties. Callers get the rules through resolveRules, which applies the options map to each
 * rule via withMappings. withEnv returns a copy whose options come from p_.a(options, env), with
 * every other property kept. The companion's write method emits the properties as elements 0 to 6:
 * it always writes name and skips any other property left at its default unless out.a reports that
 * index.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.HA
import c.b.d.Hl
import c.b.d.In
import kotlin.b.pO
import kotlin.b.p_
import kotlin.jvm.vO
import kotlin.oP

@Gs
class RuleSet(
    val name: String,
    val enabled: Boolean = true,
    val mode: ServiceConfig = ServiceConfig(),
    val strict: Boolean = true,
    private val rules: List<ResourceSpec> = pO.a(),
    @Gr("intellij") val extra: CacheOptions? = null,
    val options: Map<String, String> = p_.a(),
) {

    /**
     * Every rule receives the same options map, so the result has one entry per stored rule, in
     * the same order; an empty rule list gives an empty result.
     */
    fun resolveRules(): List<ResourceSpec> {
        val m = options
        return rules.map { rule -> rule.withMappings(m) }
    }

    /**
     * The receiver is not modified; the returned RuleSet differs from it only in options.
     */
    fun withEnv(env: oP<String, String>): RuleSet {
        val newOptions = p_.a(options, env)
        return RuleSet(
            name = name,
            enabled = enabled,
            mode = mode,
            strict = strict,
            rules = rules,
            extra = extra,
            options = newOptions
        )
    }
    override fun toString(): String {
        return "" + strings[13] + name + strings[14] + enabled + strings[2] + mode + strings[1] + strict + strings[15] + rules + strings[3] + extra + strings[0] + options + ""
    }

    /**
     * Combines the seven fields in declaration order with multiplier 31; booleans count as 1 or 0
     * and a null extra counts as 0, so objects that are equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + mode.hashCode()
        result = 31 * result + (if (strict) 1 else 0)
        result = 31 * result + rules.hashCode()
        result = 31 * result + (extra?.hashCode() ?: 0)
        result = 31 * result + options.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuleSet) return false
        return name == other.name &&
                enabled == other.enabled &&
                mode == other.mode &&
                strict == other.strict &&
                rules == other.rules &&
                extra == other.extra &&
                options == other.options
    }

    companion object {

        @vO
        fun write(self: RuleSet, out: Hd, tD: GD) {
            // Element 0 has no default value, so name is written unconditionally.
            out.a(tD, 0, self.name)
            if (self.enabled != true || out.a(tD, 1)) out.a(tD, 1, self.enabled)

            if (self.mode != ServiceConfig() || out.a(tD, 2))
                out.a(tD, 2, ServiceConfigSerializer, self.mode)

            if (self.strict != true || out.a(tD, 3))
                out.a(tD, 3, self.strict)

            if (self.rules != pO.a<ResourceSpec>() || out.a(tD, 4))
                out.a(tD, 4, Hl(PathSerializer), self.rules)

            // extra is nullable, so it is written with out.b rather than the out.a overload used
            // for the other fields.
            if (self.extra != null || out.a(tD, 5))
                out.b(tD, 5, CacheOptionsSerializer, self.extra)

            if (self.options != p_.a<String, String>() || out.a(tD, 6))
                out.a(tD, 6, HA(In.b, In.b), self.options)
        }

        object strings {
            private val f: Array<String> = {
                val sb = Array<String>(16) { "" }
                val next = guard("", 0, 33, 3, 0, sb)
                guard("", 0, 10, 119, next, sb)
                sb
            }()

            // Decodes the length-prefixed chunks of str into strArray from slot on and returns the next free slot.
            private fun guard(str: String, advance: Int, length: Int, key: Int, slot: Int, strArray: Array<String>): Int {
                val input: String = str.substring(advance, advance + length)
                val t: CharArray = input.toCharArray()
                if (t.size < 2) {
                    t[0] = (t[0].code xor 0x10).toChar()
                }
                val len = t.size
                for (i in 0 until len) {
                    // Position i uses key xor the constant for i % 7; for example, i = 9 gives 9 %
                    // 7 = 2, which selects 22. A one-char chunk is first XORed with 0x10.
                    t[i] = (t[i].code xor (key xor when (i % 7) {
                        0 -> 12
                        1 -> 45
                        2 -> 22
                        3 -> 26
                        4 -> 94
                        5 -> 89
                        else -> 16
                    })).toChar()
                }
                strArray[slot] = String(t).intern()
                val strIdx = advance + length
                if (strIdx < str.length) {
                    return guard(str, strIdx + 1, str[strIdx].code, key, slot + 1, strArray)
                }
                return slot + 1
            }
            operator fun get(idx: Int) = f[idx]
        }
    }
}
