/*
 * Builds a lazy-list item that shows CallRecorder.RecordedRow with recorded, passed through even
 * when null, and onRecordings, followed by a rule inset 14 dp on each side.
 */
package com.syvefen.readersphone.phone

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.record.CallRecorder
import com.syvefen.readersphone.ui.Rule

internal fun RecordingsItem(
    recorded: Int?,
    onRecordings: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    CallRecorder.RecordedRow(recorded, onRecordings)
    Rule(Modifier.padding(horizontal = 14.dp))
}
