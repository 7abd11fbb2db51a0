/*
 * A function object that ignores its argument and always returns null.
 */
package com.syvefen.readersphone.phone

internal object PeopleItem9 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
