/*
 * Builds a modal sheet that offers two pinning modes for one named widget, and the stateless
 * option row the sheet is made of. The sheet shows the name and a question, then two
 * RatioOptionRow entries that pass their tap to onFixedRatio or onFlexible. RatioOptionRow takes
 * its texts, icon and click handler as plain parameters and keeps no state, so any list can place
 * it.
 */
package com.evviro.widgets.pack.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.R

/**
 * Lets the user pick how a widget that offers both modes is pinned. The callers close the sheet
 * themselves after either choice, so the option rows only hand the tap on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatioSelectionBottomSheet(
    widgetName: String,
    onDismiss: () -> Unit,
    onFixedRatio: () -> Unit,
    onFlexible: () -> Unit
) {
    // onDismissRequest fires only for a swipe or an outside tap. It is wired to neither row
    // callback, so dismissing the sheet chooses no mode.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            // The name is shown as given in the headline style, with no line limit, so a long name
            // wraps instead of being cut.
            Text(
                widgetName,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.headlineSmall
            )
            // The bottom padding of 24 dp separates the question from the first option row.
            Text(
                "How should this widget fit its space?",
                modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The row labelled "Fixed ratio" calls onFixedRatio. The "Fill" row below calls
            // onFlexible, so label and callback names differ for the second mode.
            RatioOptionRow(
                "Fixed ratio",
                "Keeps the widget's shape",
                Icons.Default.AspectRatio,
                onFixedRatio
            )
            Spacer(Modifier.height(8.dp))
            RatioOptionRow(
                "Fill",
                "Stretches the widget to fill its cell",
                Icons.Default.OpenInFull,
                onFlexible
            )
            // The closing 24 dp keeps the last row clear of the sheet's bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** One tappable option row: icon, title and subtitle. The settings list uses it too. */
@Composable
fun RatioOptionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // clip comes before clickable so the ripple follows the rounded shape.
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHighest
    ) {
        // The 20 dp side and 16 dp vertical padding sit inside the Surface, so the whole padded
        // area is the tap target. The contents are centred vertically against the icon.
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, with a null contentDescription. The title and subtitle texts
            // carry the meaning for accessibility.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(R.color.app_accent)
            )
            Spacer(Modifier.width(16.dp))
            // The column is measured after the icon and spacer with the width that is left, so a
            // long title or subtitle wraps within the row.
            Column {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
