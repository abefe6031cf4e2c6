package com.evviro.i.widgets.pack.ui.components

import kotlinx.serialization.json.Json

/**
 * Constants and configurations for the More Apps feature
 */
object MoreAppsConstants {
    /** URL for JSON config with featured apps */
    const val MORE_APPS_URL =
        "https://config.example/more-apps/more.json"

    /** JSON parser configuration */
    val jsonParser = Json {
        // Fields the remote JSON adds that these classes lack are skipped instead of failing the
        // decode.
        ignoreUnknownKeys = true      // Ignore unknown keys in JSON
    }
}
