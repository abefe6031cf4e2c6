/*
 * Shows a modal sheet that asks for a rating, with five accent-coloured stars, a heading with the
 * app's label, one line of text and two full-width buttons. Rate calls onRate, and Later calls
 * onDismiss, the same callback the sheet's own dismiss request uses. The caller decides what each
 * outcome does. It also removes the sheet by no longer composing it, since nothing here hides the
 * sheet.
 */
package com.evviro.widgets.pack.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.RatingPromptManager

/**
 * Asks the user to rate the app. MainScreen has already marked the prompt shown before opening
 * this sheet, so the sheet keeps no bookkeeping of its own in ratingPromptManager; opening the
 * store is left to onRate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatingBottomSheet(
    onDismiss: () -> Unit,
    context: Context,
    onRate: () -> Unit,
    ratingPromptManager: RatingPromptManager
) {
    // remember has no key, so the label is read from the package manager once. Later
    // recompositions reuse it while the sheet stays in composition.
    val appName = remember {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }
    // Swiping the sheet away or tapping outside it counts as "Later".
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Everything is centred horizontally inside 24 dp side padding and 16 dp top and bottom
        // padding.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The stars are decoration only. Their contentDescription is null, so accessibility
            // services skip them, and none is clickable, so no star count can be picked here.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                repeat(5) {
                    Icon(
                        Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = colorResource(R.color.app_accent)
                    )
                }
            }
            // Vertical spacing runs 16 dp under the stars, 8 dp under the heading, 24 dp before
            // the buttons, 8 dp between them and 24 dp at the bottom.
            Spacer(Modifier.height(16.dp))
            // The label is inserted as read, e.g. an app labelled Widgets gives "Enjoying
            // Widgets?". Centre alignment keeps a long label wrapping symmetrically.
            Text(
                "Enjoying $appName?",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "If you like the widgets, a rating on Google Play helps others find them.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // This button only forwards the tap to onRate. The sheet stays shown until the caller
            // stops composing it.
            Button(
                onClick = onRate,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.app_accent),
                    contentColor = Color.White
                )
            ) {
                Text("Rate")
            }
            Spacer(Modifier.height(8.dp))
            // Later has the same 56 dp height and 16 dp corners as Rate. It is told apart only by
            // the theme's secondary container colours, where Rate uses the fixed accent colour
            // with white text.
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                )
            ) {
                Text("Later")
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
