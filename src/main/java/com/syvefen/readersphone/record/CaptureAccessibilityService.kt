/*
 * An accessibility service that does nothing but exist: while the user has it on in the system's
 * accessibility settings, the phone lets the recorder hear the call. enabled reads that setting.
 */
package com.syvefen.readersphone.record

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/** Declared with xml/accessibility_capture; it handles no events. */
class CaptureAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        /** True when the user has turned this service on; the setting lists services split by ':'. */
        fun enabled(context: Context): Boolean {
            val me = ComponentName(context, CaptureAccessibilityService::class.java)
            val on = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            return on.orEmpty().split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
