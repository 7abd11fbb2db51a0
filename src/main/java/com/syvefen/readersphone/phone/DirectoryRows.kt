package com.syvefen.readersphone.phone

import androidx.compose.runtime.Composable
import com.syvefen.readersphone.data.Prefs

/** Call directory entries: does nothing in this build. */
@Composable
fun DirectoryRows(prefs: Prefs, onKey: () -> Unit) = Unit

/** Call directory key prompt: does nothing in this build. */
@Composable
fun DirectoryKeyPrompt(prefs: Prefs, onClose: () -> Unit) = Unit
