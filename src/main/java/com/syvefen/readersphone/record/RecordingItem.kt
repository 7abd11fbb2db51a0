/*
 * Draws one card of a lazy list of call recordings. The list, tap callback, typography and context
 * are fixed when the class is built, and invoke is then called once per visible item with that
 * item's index. Tapping anywhere on the card passes that row's Recording to onOpen.
 */
package com.syvefen.readersphone.record

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.R
import com.syvefen.readersphone.phone.CallLogRepo
import com.syvefen.readersphone.phone.Face
import com.syvefen.readersphone.ui.ReaderTypography
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.T
import com.syvefen.readersphone.ui.noRippleClickable
import com.syvefen.readersphone.ui.tileCard

// One call-recording row: face, caller, when, duration and status. Tap calls onOpen.
class RecordingItem(
    private val items: List<Recording>,
    private val onOpen: (Recording) -> Unit,
    private val typo: ReaderTypography,
    private val context: Context,
) {
    /**
     * Builds the row for the recording at index i.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws IndexOutOfBoundsException.
        val r = items[i]
        Row(tileCard(Modifier.fillMaxWidth()).noRippleClickable { onOpen(r) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Face(r.name, "", 64.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width is left after the 64dp face and the
            // spacer, so long text is cut off instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // A blank caller shows the hidden-call string instead, on a single line.
                T(r.who.ifBlank { stringResource(R.string.call_hidden) }, fontSize = typo.nav, maxLines = 1)
                // Joins the time, duration and status with middle dots, for example "whenText ·
                // durationText · statusText", wrapping to at most two lines.
                Small(CallLogRepo.whenText(context, r.startedAt)
                    + " · " + durationText(r.durationMs) + " · " + statusText(r), maxLines = 2)
            }
        }
    }
}
