/*
 * Returns an action that passes the call's number to Calls.addToContacts.
 */
package com.syvefen.readersphone.phone

import android.content.Context

internal fun AddToContactsAction(
    context: Context,
    call: LoggedCall,
): () -> Unit = {
    Calls.addToContacts(context, call.number)
}
