/*
 * Renders a report form for one preset: a header with the preset name and author nickname, a
 * single-choice list built from ReportReason entries, a required description field, and a bottom
 * button. The chosen reason and the typed text live in rememberSaveable state inside this screen,
 * while progress and result come from the caller through ReportUiState. The submit button passes
 * the current reason and description to onSubmit, and once state.submitted is true it is replaced
 * by a button that calls onBack. Every input is disabled while state.isSubmitting is true.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable

/** 举报页。描述必填。 */
@Composable
fun ReportScreen(
    preset: PresetListItem,
    state: ReportUiState,
    onSubmit: (ReportReason, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 原因以枚举名保存，便于 rememberSaveable 持久化
    var reasonName by rememberSaveable { mutableStateOf("SEXUAL") }
    // The text is kept exactly as accepted: the onValueChange check below drops any whole edit for
    // which isReportDescriptionWithinLimit returns false, so the previous text stays instead of
    // being cut short.
    var description by rememberSaveable { mutableStateOf("") }
    // The reason is rebuilt from the saved name on each recomposition, so the default "SEXUAL" and
    // every stored name must match a ReportReason entry exactly, or valueOf throws.
    val reason = ReportReason.valueOf(reasonName)

    ToastEffect(toast = state.message)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column {
            Text("举报", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("${preset.name} · ${preset.author.nickname}", color = TextSecondary, fontSize = 12.sp)
        }

        Text("举报原因", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        GroupedList {
            // Rows follow the declaration order of the entries, and a row counts as selected when
            // its entry equals the reason rebuilt from reasonName.
            ReportReason.entries.forEachIndexed { index, option ->
                val selected = reason == option
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !state.isSubmitting) { reasonName = option.name }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .border(1.5.dp, if (selected) Brand else Color(0x59EBEBF5), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 9dp filled dot inside the 18dp ring is the selected mark, so exactly
                        // one row shows it at a time.
                        if (selected) Box(Modifier.size(9.dp).clip(CircleShape).background(Brand))
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(option.label, color = TextPrimary, fontSize = 14.sp)
                }
                // Dividers go only between rows: with four entries, dividers follow indices 0, 1
                // and 2, and none follows the last row.
                if (index < ReportReason.entries.size - 1) {
                    HorizontalDivider(thickness = 0.5.dp, color = BorderSubtle)
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("描述问题（必填）", modifier = Modifier.padding(start = 4.dp), color = TextTertiary, fontSize = 11.sp)
            OutlinedTextField(
                value = description,
                onValueChange = { if (isReportDescriptionWithinLimit(it)) description = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSubmitting && !state.submitted,
                placeholder = { Text("请说明问题描述，需包含相关文字描述", color = TextTertiary) },
                minLines = 4,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedContainerColor = GlassBg,
                    unfocusedContainerColor = GlassBg,
                    focusedBorderColor = Brand,
                    unfocusedBorderColor = StrokeGlass,
                ),
            )
        }
        Spacer(Modifier.height(4.dp))
        // After a successful submission the submit button is no longer composed, so onSubmit
        // cannot be triggered again from this screen.
        if (state.submitted) {
            SecondaryButton(text = "返回详情", onClick = onBack)
        } else {
            PrimaryButton(
                text = if (state.isSubmitting) "提交中…" else "提交举报",
                onClick = { onSubmit(reason, description) },
                enabled = isReportDescriptionValid(description) && !state.isSubmitting,
            )
        }
    }
}
