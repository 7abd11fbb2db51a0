/*
 * A function object that ignores its argument and always returns null.
 */
package com.syvefen.readersphone.phone

internal object PeopleContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
