/*
 * Shows a remotely configured list of other apps. MoreAppsSection starts a one-shot fetch, which
 * downloads the config over HttpURLConnection on the IO dispatcher and decodes it with
 * MoreAppsConstants.jsonParser. The result lands in remembered state, which triggers
 * recomposition. Each app becomes an AppItem card, and a tap goes through openStorePage with that
 * entry's packageName.
 */
package com.evviro.i.widgets.pack.ui.components

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.evviro.i.widgets.pack.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "MoreAppsSection"

/**
 * Lists the apps of the More Apps config. Nothing shows while it loads, when the fetch or the
 * decode fails, or when the config turns the section off.
 */
@Composable
fun MoreAppsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Only the LaunchedEffect writes this; it is null until the fetch returns and stays null after
    // a failed fetch.
    var config by remember { mutableStateOf<MoreAppsConfig?>(null) }

    // Fetched again each time the section enters composition; a failure leaves config null.
    LaunchedEffect(Unit) {
        config = fetchMoreAppsConfig()
    }

    // A local copy is needed because a delegated state property cannot be smart-cast to non-null.
    val loaded = config
    // An enabled config with an empty apps list still hides the whole section, title and subtitle
    // included.
    if (loaded != null && loaded.isEnabled && loaded.apps.isNotEmpty()) {
        Column(
            modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                loaded.title,
                color = colorResource(R.color.widget_text),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                loaded.subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Cards follow the order of the apps array in the config.
            loaded.apps.forEach { app ->
                AppItem(app) { openStorePage(context, app.packageName) }
            }
        }
    }
}

@Composable
private fun AppItem(app: AppInfo, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners.
    Surface(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = colorResource(R.color.app_settings_card)
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An entry without an icon shows its text only.
            if (app.iconUrl.isNotBlank()) {
                // Coil loads the icon URL asynchronously and crops it to fill a 48 dp rounded
                // square.
                AsyncImage(
                    model = app.iconUrl,
                    contentDescription = app.name,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(16.dp))
            }
            Column {
                Text(
                    app.name,
                    color = colorResource(R.color.widget_text),
                    style = MaterialTheme.typography.bodyLarge
                )
                // A blank description drops the second line; a long one is cut at two lines with
                // an ellipsis.
                if (app.description.isNotBlank()) {
                    Text(
                        app.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/** Returns null on any network, HTTP or decode failure, so the section stays hidden. */
private suspend fun fetchMoreAppsConfig(): MoreAppsConfig? = withContext(Dispatchers.IO) {
    try {
        // The connect and read phases each give up after 8000 ms, which ends in the outer catch
        // and returns null.
        val connection = URL(MoreAppsConstants.MORE_APPS_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.requestMethod = "GET"
        try {
            // Any status other than 200 counts as a failure; the finally block still disconnects
            // after this early return.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "More apps request failed: ${connection.responseCode}")
                return@withContext null
            }
            // use closes the reader even if readText throws; a decode error on the next line also
            // ends in the outer catch.
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            MoreAppsConstants.jsonParser.decodeFromString<MoreAppsConfig>(text)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error loading more apps", e)
        null
    }
}

/** Opens a store page, falling back to the web page when no store app takes the market link. */
fun openStorePage(context: Context, packageName: String) {
    try {
        // The market scheme throws when no store app can handle it, and the catch then retries
        // with the web page.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
        )
    } catch (_: Exception) {
        // The https link opens in whichever app handles web links.
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                "https://play.google.com/store/apps/details?id=$packageName".toUri()
            )
        )
    }
}
