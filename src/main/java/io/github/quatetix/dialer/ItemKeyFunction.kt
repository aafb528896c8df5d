package io.github.quatetix.dialer

/**
 * Maps a list index to the key of the item there.
 */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
