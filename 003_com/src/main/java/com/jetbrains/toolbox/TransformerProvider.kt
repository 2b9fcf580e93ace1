/*
 * Builds a new XML Transformer from the default TransformerFactory on every call. It sets six
 * output properties, taking the names and values from the strings table, before returning it.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

object TransformerProvider : () -> Transformer {
    override fun invoke(): Transformer {
        // With no stylesheet, newTransformer gives an identity transform. It throws
        // TransformerConfigurationException if one cannot be created.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(strings[1], strings[2])
        transformer.setOutputProperty(strings[5], strings[6])
        transformer.setOutputProperty(strings[4], strings[10])
        transformer.setOutputProperty(strings[3], strings[7])
        transformer.setOutputProperty(strings[0], strings[9])
        // This property's value is given inline rather than taken from the table.
        transformer.setOutputProperty(strings[8], "")
        return transformer
    }

    private val strings = arrayOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )
}
