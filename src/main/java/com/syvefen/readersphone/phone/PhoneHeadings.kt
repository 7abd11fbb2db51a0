/*
 * Defines three fixed composable list-item lambdas, each drawing one section heading (favourites,
 * recents, everyone) from a string resource inside a lazy list.
 */
package com.syvefen.readersphone.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvefen.readersphone.R

internal val favouritesHeading: @Composable (LazyItemScope.() -> Unit) = { Heading(R.string.phone_favourites) }

internal val recentsHeading: @Composable (LazyItemScope.() -> Unit) = { Heading(R.string.phone_recents) }

internal val everyoneHeading: @Composable (LazyItemScope.() -> Unit) = { Heading(R.string.phone_everyone) }
