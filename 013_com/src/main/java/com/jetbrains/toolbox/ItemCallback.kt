package com.jetbrains.toolbox

interface ItemCallback {

    /**
     * Checks whether this callback applies to the given `ProductInfo2` object.
     *
     * @param product The `ProductInfo2` object to evaluate.
     * @return `true` if the callback applies to the given `ProductInfo2`;
     *         `false` otherwise.
     */
    fun matches(product: ProductInfo2): Boolean

    /**
     * Processes the given `ProductInfo2` object.
     *
     * @param product The `ProductInfo2` object to process.
     */
    fun process(product: ProductInfo2)

}
