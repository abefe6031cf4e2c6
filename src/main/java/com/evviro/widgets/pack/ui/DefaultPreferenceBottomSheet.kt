/*
 * Shows a modal bottom sheet with three cards, one for each value of the nullable Boolean that
 * WidgetRatioPreferences stores as the default ratio mode. The sheet reads the stored value once
 * and marks the matching card through PreferenceCard's selected flag. A tap writes the card's
 * value through choose and then dismisses the sheet. PreferenceCard is a private, stateless row:
 * the caller decides which card is selected and what a click does.
 */
package com.evviro.widgets.pack.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences

/**
 * Sets the default ratio mode that WidgetsScreen and SearchBottomSheet read before pinning. Null
 * means "ask every time", so those screens open RatioSelectionBottomSheet; true and false pin at
 * once in that mode. A tap saves the choice and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DefaultPreferenceBottomSheet(onDismiss: () -> Unit, context: Context) {
    // Read once when the sheet opens, because every choice closes it again.
    val current = remember { WidgetRatioPreferences.getDefaultFixedRatio(context) }

    // The value is saved before onDismiss, so a screen that reads the setting once the sheet
    // closes sees the new value.
    fun choose(useFixedRatio: Boolean?) {
        WidgetRatioPreferences.setDefaultFixedRatio(context, useFixedRatio)
        onDismiss()
    }

    // Dismissing by swiping down, tapping the scrim or pressing back calls onDismiss directly, so
    // the stored value stays as it was.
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
            Text(
                "Default widget ratio",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                "Used when you add a widget that offers both modes",
                modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The selected flags test for null, true and false in turn, so for any stored value
            // exactly one card is marked.
            PreferenceCard(
                "Ask every time",
                "Choose the ratio each time you add a widget",
                Icons.Default.QuestionMark,
                current == null
            ) { choose(null) }
            Spacer(Modifier.height(8.dp))
            PreferenceCard(
                "Fixed ratio",
                "Always keep the widget's shape",
                Icons.Default.AspectRatio,
                current == true
            ) { choose(true) }
            Spacer(Modifier.height(8.dp))
            PreferenceCard(
                "Fill",
                "Always stretch the widget to fill its cell",
                Icons.Default.OpenInFull,
                current == false
            ) { choose(false) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PreferenceCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The accent colour always tints the leading icon, and the border and radio mark only on the
    // selected card. In the modifier chain below, clip comes before clickable, so the press ripple
    // stays inside the rounded corners.
    val accent = colorResource(R.color.app_accent)
    // The selected card gets an accent border and a filled radio mark, so the current choice
    // stands out from the other two.
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        border = BorderStroke(2.dp, if (selected) accent else Color.Transparent)
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The leading icon has no description, so screen readers get the title and subtitle
            // texts.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = accent)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all the width left after the two icons, so a long
            // subtitle wraps instead of pushing the radio mark off the card.
            Column(Modifier.weight(1f)) {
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
            // Only the selected mark has a description, so "Selected" is announced on the chosen
            // card alone.
            Icon(
                if (selected) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
                contentDescription = if (selected) "Selected" else null,
                modifier = Modifier.size(24.dp),
                tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
