/*
 * Shows an empty-list placeholder: a looping Lottie animation centred above a message, with an
 * optional caller-supplied composable below. The compact flag shrinks both the vertical padding
 * and the animation size.
 */
package com.bravovo.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun EmptyListState(
    message: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    // Loads the bundled raw animation once and keeps it across recompositions; the value is null
    // until loading finishes, so the message can show before the animation.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.bravovo_empty))
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = if (compact) 8.dp else 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative animation, loops forever and is hidden from screen readers
        LottieAnimation(
            composition = composition,
            modifier = Modifier
                .size(if (compact) 108.dp else 172.dp)
                .semantics { hideFromAccessibility() },
            iterations = LottieConstants.IterateForever,
        )
        Text(message, color = textSecondary, fontSize = 14.sp)
        // Drawn under the message only when the caller passes one; with null, nothing is added.
        action?.invoke()
    }
}
