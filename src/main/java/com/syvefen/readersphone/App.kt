/*
 * Builds the settings store once in onCreate, so prefs is usable only after Application.onCreate
 * runs.
 */
package com.syvefen.readersphone

import android.app.Application
import com.syvefen.readersphone.data.Prefs

/** The dialer's process-wide access to its little settings store. */
class App : Application() {
    lateinit var prefs: Prefs

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
    }
}
