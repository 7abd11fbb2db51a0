/*
 * Two text alignment choices, stored by name in the settings file.
 */
package com.syvefen.readersphone.data

enum class Align { LEFT, CENTER }
