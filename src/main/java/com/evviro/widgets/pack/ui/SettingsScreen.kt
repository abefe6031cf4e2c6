/*
 * Shows the settings tab: a title, then a lazy list with entries for the default widget ratio,
 * donations and rating, and a section of other apps. The screen holds two flags that bring the
 * ratio sheet and the donation dialog into composition. It also holds a copy of the stored default
 * ratio that fills the first entry's subtitle. The donation dialog follows the BillingManager's
 * product and purchase-state flows and starts a purchase through the Activity found under
 * LocalContext. Rating passes this app's package name to openStorePage.
 */
package com.evviro.widgets.pack.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LunchDining
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.billing.BillingManager
import com.evviro.i.widgets.pack.billing.PurchaseState
import com.evviro.i.widgets.pack.ui.components.MoreAppsSection
import com.evviro.i.widgets.pack.ui.components.openStorePage
import com.evviro.i.widgets.pack.ui.theme.MainBFont
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences

/**
 * The manager, both flags and the ratio copy are held in remember without keys. They survive
 * recomposition but start fresh, with sheet and dialog closed, when the screen leaves composition
 * and returns.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Creating the manager starts the billing connection, so prices are usually loaded by the
    // time the donation dialog opens.
    val billingManager = remember { BillingManager(context) }
    // Each flag is set by a list entry's click. It is cleared only from the matching sheet's or
    // dialog's onDismiss.
    var showRatioSheet by remember { mutableStateOf(false) }
    var showDonationDialog by remember { mutableStateOf(false) }
    // The sheet writes the preference itself, so the subtitle reads it again when the sheet
    // closes.
    var defaultRatio by remember {
        // The stored value is a three-way Boolean?. As the subtitle's when shows, null means ask
        // every time, true means fixed ratio and false means fill.
        mutableStateOf(WidgetRatioPreferences.getDefaultFixedRatio(context))
    }

    if (showRatioSheet) {
        // The sheet gets the context to write the preference with. Its onDismiss is the only place
        // defaultRatio is refreshed after the first read.
        DefaultPreferenceBottomSheet(
            onDismiss = {
                showRatioSheet = false
                defaultRatio = WidgetRatioPreferences.getDefaultFixedRatio(context)
            },
            context
        )
    }
    // The dialog is handed the screen's remembered manager, so prices and purchase state carry
    // over between openings of the dialog.
    if (showDonationDialog) {
        DonationDialog(billingManager, onDismiss = { showDonationDialog = false })
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is centred with its own align modifier, overriding the column's Start
        // alignment for this one child.
        Text(
            text = "SETTINGS",
            modifier = Modifier
                .padding(16.dp)
                .align(Alignment.CenterHorizontally),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Normal,
            fontFamily = MainBFont,
            style = MaterialTheme.typography.headlineMedium
        )
        // Entries are spaced 12 dp apart. The more-apps section adds its own 12 dp top padding, so
        // it sits 24 dp below the rating entry.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // A when over Boolean? with null, true and false is exhaustive, so no else branch
                // is needed.
                RatioOptionRow(
                    "Default widget ratio",
                    when (defaultRatio) {
                        null -> "Ask every time"
                        true -> "Fixed ratio"
                        false -> "Fill"
                    },
                    Icons.Default.AspectRatio
                ) { showRatioSheet = true }
            }
            item {
                RatioOptionRow(
                    "Donate",
                    "Support the development of the app",
                    Icons.Default.VolunteerActivism
                ) { showDonationDialog = true }
            }
            item {
                // The whole row is the click target and opens the store page directly, with no
                // sheet or dialog in between.
                RatioOptionRow(
                    "Rate the app",
                    "Leave a rating on Google Play",
                    Icons.Default.Star
                ) { rateApp(context) }
            }
            item {
                MoreAppsSection(Modifier.padding(top = 12.dp))
            }
        }
    }
}

/**
 * Lists the four donation products with their prices and shows how the last purchase went. A
 * donation unlocks nothing.
 */
@Composable
private fun DonationDialog(billingManager: BillingManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Both flows are collected as Compose state, so a new price list or a change in purchase
    // progress recomposes the dialog while it is open.
    val products by billingManager.productsMap.collectAsState()
    val purchaseState by billingManager.purchaseState.collectAsState()
    // Keyed on the products, so the fallback prices are replaced once Play returns the real ones.
    val prices = remember(products) {
        // associateWith builds one map entry per SKU in DONATION_SKUS, each holding what
        // getFormattedPrice returns at the time the map is built.
        BillingManager.DONATION_SKUS.associateWith { billingManager.getFormattedPrice(it) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Donate") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Donations support the development of the app.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Options appear in DONATION_SKUS order. A tap whose context chain holds no
                // Activity does nothing.
                BillingManager.DONATION_SKUS.forEach { productId ->
                    DonationOption(productId, prices[productId] ?: "") {
                        // makeDonation needs an Activity to launch the Play purchase screen.
                        context.findActivity()?.let { activity ->
                            billingManager.makeDonation(activity, productId)
                        }
                    }
                }
                // Binding the value to state lets the Error branch read message through a smart
                // cast. The branches give nothing for Idle, a spinner for Pending, a thank-you for
                // Completed and the message in the error colour for Error.
                when (val state = purchaseState) {
                    PurchaseState.Idle -> {}
                    // align here is the Column scope's horizontal alignment, which centres the 24
                    // dp spinner under the options.
                    PurchaseState.Pending -> CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterHorizontally),
                        color = colorResource(R.color.app_accent)
                    )
                    is PurchaseState.Completed -> Text(
                        "Thank you!",
                        color = colorResource(R.color.app_accent),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    is PurchaseState.Error -> Text(
                        state.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

@Composable
private fun DonationOption(productId: String, price: String, onClick: () -> Unit) {
    // Only the coffee, lunch and dinner IDs are matched by name. Any other ID, the fourth product
    // or an unknown one, falls to else and is shown as Premium.
    val (label, icon) = when (productId) {
        BillingManager.DONATION_COFFEE -> "Coffee" to Icons.Default.LocalCafe
        BillingManager.DONATION_LUNCH -> "Lunch" to Icons.Default.LunchDining
        BillingManager.DONATION_DINNER -> "Dinner" to Icons.Default.DinnerDining
        else -> "Premium" to Icons.Default.WorkspacePremium
    }
    // The modifiers are ordered as in RatioOptionRow, clip before clickable, so the ripple stays
    // inside the 16 dp corners.
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = colorResource(R.color.app_settings_card)
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(R.color.app_accent)
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the label all the width left over, which pushes the price to the
            // row's end.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.widget_text),
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                price,
                color = colorResource(R.color.widget_text),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * The rating itself is given on the store page opened for this app's own package name, not inside
 * the app.
 */
private fun rateApp(context: Context) = openStorePage(context, context.packageName)

// LocalContext may be a ContextWrapper around the activity, so the wrappers are unwrapped until
// the activity is found.
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
