package com.syvefen.readersphone.data

/** SYSTEM = la palette correspondant au mode jour/nuit du système. */
enum class ThemeMode { SYSTEM, DARK, LIGHT, LAVANDE, SAUGE, NORDIQUE, TERRACOTTA, COQUETTE, MILITANTE, TORRIDE, NATURE }
