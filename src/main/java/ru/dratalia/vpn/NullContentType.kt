package ru.dratalia.vpn

// Default per-item lambda for chat items: yields no content type.
private object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
