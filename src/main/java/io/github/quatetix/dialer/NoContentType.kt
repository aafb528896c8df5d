package io.github.quatetix.dialer

/**
 * Gives every item a null content type, so all share one.
 */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
