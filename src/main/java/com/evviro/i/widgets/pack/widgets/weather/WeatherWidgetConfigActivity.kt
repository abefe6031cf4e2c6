/*
 * Configures a home-screen weather widget: the user picks a city, a temperature unit and, for
 * forecast widgets, a theme, and the choices are saved and drawn. A city comes from typed search
 * against an online geocoding service or from the device's last known location turned into a name
 * by Geocoder. onCreate reads the widget id, wires the views and restores saved settings. Typing
 * three or more characters cancels the previous searchJob and starts a coroutine that runs
 * searchCities on the IO dispatcher, then refills the shared cityAdapter on the main thread.
 * Confirming writes preferences keyed by the widget id, hands drawing to a provider chosen by
 * WeatherWidgetFactory, and returns RESULT_OK.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.evviro.i.widgets.pack.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every view lookup and the widget id live in onCreate, so the click handlers and coroutines below
 * assume onCreate has already run past its early return.
 */
class WeatherWidgetConfigActivity : AppCompatActivity() {
    companion object {
        /**
         * Holds the "city_<id>" and "celsius_<id>" keys for every configured widget in one
         * preferences file.
         */
        private const val PREFS_NAME = "WeatherWidgetPrefs"
        private const val TAG = "WeatherWidgetConfig"
        /**
         * Ties the permission request in checkLocationPermission to its answer in
         * onRequestPermissionsResult.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
        /**
         * Each limit applies to one city-search connection, so a stalled request fails within
         * about 5 s to connect plus 5 s per read.
         */
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val READ_TIMEOUT_MS = 5000
    }

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; the activity closes
     * before using it if none is given.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    lateinit var cityInput: AutoCompleteTextView
    private lateinit var tempUnitGroup: ChipGroup
    private lateinit var confirmButton: MaterialButton
    private lateinit var cancelButton: MaterialButton
    private lateinit var detectLocationButton: MaterialButton
    private lateinit var titleTextView: TextView
    lateinit var cityInputLayout: TextInputLayout
    /**
     * Starts empty and holds only the latest search results; its count decides whether a tap or
     * focus can reopen the dropdown.
     */
    lateinit var cityAdapter: ArrayAdapter<String>
    /**
     * The in-flight city search; it is cancelled by each new keystroke, by picking a suggestion
     * and in onDestroy, so at most one search fills the adapter.
     */
    var searchJob: Job? = null
    
    /**
     * Its visibility also serves as the "forecast widget" flag that onConfirmClick reads before
     * saving a theme.
     */
    private lateinit var themeCard: CardView
    private lateinit var themeGroup: ChipGroup

    /**
     * Reads the widget id, wires views and listeners, then restores any saved city and unit; it
     * finishes early when no valid widget id arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that closing by back, cancel, an invalid id or a failed update leaves the
        // result cancelled, and the widget host then drops the new widget.
        setResult(RESULT_CANCELED)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
      
        // Content draws behind the system bars, so the insets listener below pads the root view
        // back inside them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.weather_widget_config)
        findViewById<View>(android.R.id.content).rootView.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                applyWindowInsets(v, insets)
            }
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        cityInput = findViewById(R.id.city_input)
        tempUnitGroup = findViewById(R.id.temp_unit_group)
        confirmButton = findViewById(R.id.confirm_button)
        cancelButton = findViewById(R.id.cancel_button)
        detectLocationButton = findViewById(R.id.detect_location_button)
        titleTextView = findViewById(R.id.title_text)
        themeCard = findViewById(R.id.theme_card)
        themeGroup = findViewById(R.id.theme_group)

        // Initialize the city adapter
        cityAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            mutableListOf()
        )
        cityInput.setAdapter(cityAdapter)
        // Below three characters the view does no filtering of its own, which matches the
        // TextWatcher's three-character search rule.
        cityInput.threshold = 3 // start suggesting only after 3 chars

        // Initialize the input layout
        cityInputLayout = findViewById(R.id.cityInputLayout)
        cityInputLayout.apply {
            helperText = "Type 3+ characters to search for cities"
            setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU)
            setEndIconDrawable(android.R.drawable.ic_menu_search)
        }

        try {
            // If the asset can't be loaded, the exception is only logged and the title keeps its
            // default typeface.
            val typeface = Typeface.createFromAsset(assets, "font/nothing.ttf")
            titleTextView.typeface = typeface
        } catch (e: Exception) {
            Log.e(TAG, "Error loading custom font: ${e.message}")
        }

        // Configure AutoCompleteTextView behavior
        cityInput.apply {
            setDropDownBackgroundResource(android.R.color.white)

            // Focus returning to a field that already holds 3+ characters reopens the last results
            // without a new search.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus && text.length >= 3) {
                    showDropDown()
                }
            }

            setOnClickListener {
                onCityInputClick()
            }

            // Picking "Paris, France" keeps only "Paris" in the field. setText fires the
            // TextWatcher, which starts a new search, so the cancel right after it stops that
            // search and the chosen name is not searched again.
            setOnItemClickListener { parent, _, position, _ ->
                try {
                    val selectedItem = parent.getItemAtPosition(position) as? String
                    if (!selectedItem.isNullOrEmpty()) {
                        val cityName = selectedItem.split(",").first().trim()
                        setText(cityName)
                        searchJob?.cancel()
                        dismissDropDown()
                        clearFocus()

                        // Show success state briefly
                        cityInputLayout.apply {
                            setEndIconDrawable(android.R.drawable.ic_menu_agenda)
                            helperText = "Selected: $cityName"
                            // After 2 s only the icon is restored; the "Selected" helper text
                            // remains until the next edit.
                            Handler(Looper.getMainLooper()).postDelayed({
                                resetSearchIcon()
                            }, 2000)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error selecting city from dropdown", e)
                }
            }

            // Add TextWatcher for autocompletion as user types
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                // Runs on every edit. Lengths 1 and 2 change nothing here, so the helper text from
                // the last state stays.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Cancelling first makes sure results of an older query can never overwrite
                    // those of the current one.
                    searchJob?.cancel()

                    if (s.length >= 3) {
                        // Show visual feedback
                        cityInputLayout.apply {
                            setEndIconDrawable(android.R.drawable.ic_popup_sync)
                            helperText = "Loading cities..."
                        }

                        // Reopen the dropdown with the current results
                        if (cityAdapter.count > 0 && hasFocus()) {
                            post {
                                dismissDropDown()
                                showDropDown()
                            }
                        }

                        // Launched in lifecycleScope on the main thread; searchCities moves the
                        // network work to IO, and a job cancelled meanwhile stops when withContext
                        // returns, before any adapter update.
                        searchJob = lifecycleScope.launch {
                            // An empty list here means no matches, an HTTP error or an exception
                            // alike, since searchCities logs failures and returns what it has.
                            val cities = searchCities(s.toString())

                            // Check if activity is still active and valid
                            if (isFinishing || isDestroyed) {
                                return@launch
                            }

                            // Reset the end icon
                            cityInputLayout.setEndIconDrawable(android.R.drawable.ic_menu_search)

                            // Direct update of the adapter
                            cityAdapter.clear()

                            if (cities.isNotEmpty()) {
                                cityAdapter.addAll(cities)
                                cityInputLayout.helperText = "${cities.size} cities found"

                                // Filtering again with the live text makes the shown list take the
                                // new results; then the dropdown is reopened with them.
                                cityAdapter.filter.filter(text) {
                                    if (hasFocus() && text.length >= 3) {
                                        dismissDropDown()
                                        showDropDown()
                                    }
                                }
                            } else if (text.length >= 3) {
                                // Only show error if user is still actively searching
                                cityInputLayout.helperText = "No cities found. Try a different search term."
                                Toast.makeText(
                                    this@WeatherWidgetConfigActivity,
                                    "Failed to fetch cities. Check your connection.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                cityInputLayout.helperText = "Type 3+ characters to search for cities"
                            }
                        }

                    } else if (s.isEmpty()) {
                        cityInputLayout.apply {
                            setEndIconDrawable(android.R.drawable.ic_menu_search)
                            helperText = "Type 3+ characters to search for cities"
                        }
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    // Handle cases when adapter data changes but dropdown is not showing
                    if (s.length == 3 && cityAdapter.count > 0 && hasFocus()) {
                        // Show the dropdown after a short delay
                        postDelayed({
                            if (!isFinishing && !isDestroyed) { // validation here
                                showDropDown()
                            }
                        }, 100)
                    }
                }
            })
        }

        // Get the widget ID
        intent.extras?.let {
            // A missing extra or missing extras both leave the id invalid, which ends the activity
            // below.
            appWidgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID")
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        Log.d(TAG, "Configuring widget with ID: $appWidgetId")

        // Update UI based on widget type
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        // A null widget info gives an empty name, which matches no forecast name and so hides the
        // theme card.
        val providerClassName = appWidgetInfo?.provider?.shortClassName ?: ""

        // Show theme selector only for forecast widgets
        if (providerClassName.contains("WeatherForecast1") || 
            providerClassName.contains("WeatherForecast2") ||
            providerClassName.contains("WeatherForecast3") ||
            providerClassName.contains("WeatherForecast4") ||
            providerClassName.contains("WeatherForecast5")) {
            themeCard.visibility = View.VISIBLE
            val currentTheme = WeatherForecastTheme.getTheme(this, appWidgetId)
            // Stored theme 1 checks the default chip; any other value checks theme_weather1.
            // onConfirmClick maps the chips back to 1 and 2.
            val checkmark = if (currentTheme == 1) {
                R.id.theme_default
            } else {
                R.id.theme_weather1
            }
            themeGroup.check(checkmark)
        } else {
            themeCard.visibility = View.GONE
        }

        // Check for existing widget configuration
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Keys carry the widget id, e.g. widget 42 reads "city_42" and "celsius_42"; Celsius is
        // assumed when nothing is stored.
        val savedCity = prefs.getString("city_$appWidgetId", null)
        val isCelsius = prefs.getBoolean("celsius_$appWidgetId", true)

        // Only a saved city marks the widget as configured; without one the unit chips keep their
        // layout default.
        if (savedCity != null) {
            // Widget already configured, show current settings
            cityInput.setText(savedCity)
            val chipId = if (isCelsius) R.id.celsius else R.id.fahrenheit
            tempUnitGroup.check(chipId)
            titleTextView.text = getString(R.string.update_weather)
            cityInputLayout.helperText = "Widget already configured with $savedCity"
        }

        confirmButton.setOnClickListener { onConfirmClick() }
        detectLocationButton.setOnClickListener { onDetectLocationClick() }
        cancelButton.setOnClickListener { onCancelClick() }
    }

    /**
     * Pads the root view by the system-bar insets and returns CONSUMED, so child views receive no
     * further insets.
     */
    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
      
          view.updatePadding(
          left = systemBars.left,
          top = systemBars.top,
          right = systemBars.right,
          bottom = systemBars.bottom
      )
    
      return WindowInsetsCompat.CONSUMED
    }

    /**
     * Stops a running search so it cannot touch the views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clean up coroutines when activity is destroyed
        searchJob?.cancel()
    }

    /**
     * Validates the text, saves the city and unit, saves a theme for forecast widgets, redraws the
     * widget through its provider and closes; an empty field only shows an error and keeps the
     * activity open.
     */
    private fun onConfirmClick() {
        val cityText = cityInput.text.toString().trim()
        if (cityText.isEmpty()) {
            cityInputLayout.error = "Please enter a city name"
            return
        }

        // Extract city name (remove country if present)
        val cityName = cityText.split(",").first().trim()

        // Reset error
        cityInputLayout.error = null

        // Any chip other than Celsius, or no checked chip, is saved as Fahrenheit.
        val isCelsius = tempUnitGroup.checkedChipId == R.id.celsius

        // Save settings
        saveWidgetSettings(cityName, isCelsius)

        // The theme is stored only for forecast widgets, which is when onCreate made the card
        // visible.
        if (themeCard.visibility == View.VISIBLE) {
            val themeId = if (themeGroup.checkedChipId == R.id.theme_default) {
                1
            } else {
                2
            }
            WeatherForecastTheme.setTheme(this, appWidgetId, themeId)
        }

        // Determine widget type and which factory to use
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val providerClassName = appWidgetInfo.provider.shortClassName.substringAfterLast('.')

        // The factory picks the provider implementation by the widget's class name without its
        // package (shortClassName is ".widgets.weather.Weather1", which no prefix would match).
        val provider = WeatherWidgetFactory.createProvider(providerClassName)

        // If updateWidget throws, the preferences are already written but the result stays
        // RESULT_CANCELED from onCreate; finish runs in both cases.
        try {
            // Specific widget update implementation
            provider.updateWidget(
                this,
                appWidgetManager,
                appWidgetId,
                cityName,
                isCelsius
            )

            // Configure result activity
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id in the result tells the host which widget finished configuring.
            setResult(RESULT_OK, resultValue)

            Toast.makeText(this, "Widget configured successfully!", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Widget $appWidgetId configured successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
            Toast.makeText(this, "Error updating widget: ${e.message}", Toast.LENGTH_SHORT).show()
        }

        finish()
    }

    @SuppressLint("ApplySharedPref")
    private fun saveWidgetSettings(city: String, isCelsius: Boolean) {
        // The edit extension applies the changes asynchronously by default, so the write may
        // finish after this method returns.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit {
            putString("city_$appWidgetId", city)
            putBoolean("celsius_$appWidgetId", isCelsius)
        }
        Log.d(TAG, "Saving city: $city for widget: $appWidgetId")
    }

    private fun onCancelClick() {
        finish()
    }

    /**
     * When permission is missing, the request is made here and detection continues in
     * onRequestPermissionsResult once it is granted.
     */
    private fun onDetectLocationClick() {
        // Check and request location permissions
        if (checkLocationPermission()) {
            detectCurrentLocation()
        }
    }

    /**
     * Taps on text shorter than three characters, or with no cached results, do nothing.
     */
    private fun onCityInputClick() {
        val currentLength = cityInput.text.length

        if (currentLength < 3) {
            // Too short to show suggestions
            return
        }

        // Text is 3+ characters, show dropdown if there are cached results
        if (cityAdapter.count > 0) {
            cityInput.showDropDown()
        }
    }

    /**
     * Returns true only if coarse location is already granted; otherwise it starts the system
     * request and returns false.
     */
    private fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // The platform can deliver empty results when the request is interrupted, which counts
            // as a denial here.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                detectCurrentLocation()
            } else {
                Toast.makeText(
                    this,
                    "Location permission is required to use this feature",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The permission is checked again inside the try before any LocationManager call.
     */
    @SuppressLint("MissingPermission")
    private fun detectCurrentLocation() {
        // Uses only cached last-known fixes and requests no new one, so a device without a recent
        // fix gets no location.
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        try {
            // Check permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            // Start location loading
            cityInputLayout.apply {
                helperText = "Detecting your location..."
                setEndIconDrawable(android.R.drawable.ic_popup_sync)
            }

            // Try to get location from different providers
            var location: Location? = null
            // Providers are tried network, then passive, then GPS; the first non-null fix wins.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }

            if (location != null) {
                // Geocoding runs off the main thread in getLocationName. Setting the resulting
                // name fires the TextWatcher, so names of 3+ characters also start a city search.
                lifecycleScope.launch {
                    val cityName = getLocationName(location)

                    // Back to the original icon (always back)
                    cityInputLayout.setEndIconDrawable(android.R.drawable.ic_menu_search)

                    if (cityName != null) {
                        cityInput.setText(cityName)
                        cityInputLayout.helperText = "Location detected"
                    } else {
                        cityInputLayout.helperText = "Could not determine location. Please enter manually."
                    }
                }
            } else {
                cityInputLayout.helperText = "Could not determine location. Please enter manually."
                Toast.makeText(
                    this,
                    "Could not determine your location. Please check your location settings.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting location", e)
            cityInputLayout.helperText = "Error detecting location"
            Toast.makeText(this, "Error detecting location: ${e.message}", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Tries Geocoder in the device locale, then the English fallback; since the fallback always
     * returns a name or coordinates, null comes back only when an exception escapes both.
     */
    private suspend fun getLocationName(location: Location): String? {
        return withContext(Dispatchers.IO) {
            try {
                getLocationNameFromGeocoder(location) ?: run {
                    // Geocoder found nothing - try the fallback
                    getFallbackLocationName(location)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in geocoding", e)
                null
            }
        }
    }

    /**
     * Asks for up to five addresses and returns the first one that has a locality, sub-admin area
     * or admin area, in that order, with its first letter upper-cased, e.g. "lyon" becomes "Lyon".
     */
    private fun getLocationNameFromGeocoder(location: Location): String? {
        return try {
            val geocoder = Geocoder(this, Locale.getDefault())

            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 5)

            if (!addresses.isNullOrEmpty()) {
                // Try to find best address - prefer more specific addresses
                for (address in addresses) {
                    val city = if (!address.locality.isNullOrEmpty()) {
                        address.locality
                    } else if (!address.subAdminArea.isNullOrEmpty()) {
                        address.subAdminArea
                    } else if (!address.adminArea.isNullOrEmpty()) {
                        address.adminArea
                    } else null

                    // If we found a city, use this address
                    if (city != null) {
                        val state = address.adminArea?.takeIf { it.isNotEmpty() }
                        val country = address.countryName?.takeIf { it.isNotEmpty() }

                        val cityStr = city.trim().replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(Locale.getDefault())
                            else it.toString()
                        }

                        return cityStr
                    }
                }

                // If nothing else worked, use the first address
                val address = addresses[0]
                val fallbackName = address.locality
                    ?: address.subAdminArea
                    ?: address.adminArea

                return fallbackName?.trim()?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault())
                    else it.toString()
                }
            }

            // No addresses at all yields null, which sends getLocationName to the fallback.
            null
        } catch (e: Exception) {
            Log.e(TAG, "Geocoder error", e)
            null
        }
    }

    /**
     * Uses the English locale and also accepts a sub-locality. If no name is found, the list is
     * empty or the geocoder throws, it returns the coordinates with four decimals.
     */
    private fun getFallbackLocationName(location: Location): String {
        // Last fallback - use Geocoder with English locale
        try {
            val geocoder = Geocoder(this, Locale.ENGLISH)

            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)

            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                val city = if (!address.locality.isNullOrEmpty()) {
                    address.locality
                } else if (!address.subLocality.isNullOrEmpty()) {
                    address.subLocality
                } else if (!address.subAdminArea.isNullOrEmpty()) {
                    address.subAdminArea
                } else if (!address.adminArea.isNullOrEmpty()) {
                    address.adminArea
                } else null
                val country = address.countryName

                return when {
                    !city.isNullOrEmpty() -> {
                        city.trim().replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(Locale.getDefault())
                            else it.toString()
                        }
                    }

                    else -> {
                        // Lat 48.85661, lon 2.35222 gives "48.8566, 2.3522" in an English locale;
                        // the default locale may use comma decimals.
                        String.format(
                            Locale.getDefault(),
                            "%.4f, %.4f",
                            location.latitude,
                            location.longitude
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallback geocoder error", e)
        }

        // Last resort - coordinates
        return String.format(
            Locale.getDefault(),
            "%.4f, %.4f",
            location.latitude,
            location.longitude
        )
    }

    /**
     * Only the icon is reset; helper text is left as it is.
     */
    private fun resetSearchIcon() {
        cityInputLayout.setEndIconDrawable(android.R.drawable.ic_menu_search)
    }

    /**
     * Queries the service for up to 20 matches of the trimmed query and reads the whole JSON body.
     * It keeps populated-place feature codes and one entry per name, ignoring case, and stops at
     * 10 entries. On a non-200 reply or any exception it logs and returns whatever list it has,
     * usually empty.
     */
    private suspend fun searchCities(query: String): List<String> {
        return withContext(Dispatchers.IO) {
            val cities = mutableListOf<String>()
            var urlConnection: HttpURLConnection? = null

            try {
                // Properly encode the query parameter
                val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")

                // Use geocoding-api.open-meteo.com for city search
                val urlString =
                    "https://geocoding-api.open-meteo.com/v1/search?name=$encodedQuery&count=20&language=en&format=json"
                val url = URL(urlString)
                // A non-HTTP connection casts to null, giving a null response code that falls into
                // the logged failure branch.
                urlConnection = url.openConnection() as? HttpURLConnection

                // Set timeout
                urlConnection?.connectTimeout = CONNECT_TIMEOUT_MS
                urlConnection?.readTimeout = READ_TIMEOUT_MS

                val responseCode = urlConnection?.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(urlConnection!!.inputStream))
                    val response = StringBuilder()
                    var line: String?

                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val jsonResponse = JSONObject(response.toString())

                    // Check if response contains results
                    if (jsonResponse.has("results")) {
                        val results = jsonResponse.getJSONArray("results")
                        val seenCities = mutableSetOf<String>()

                        // Only major relevant place types for weather
                        val allowedFeatureCodes = setOf(
                            "PPLC",   // Capital
                            "PPLA",   // State capital / First-order admin
                            "PPLA2",  // Second-order admin
                            "PPLA3",  // Third-order admin  
                            "PPLA4",  // Fourth-order admin
                            "PPL",    // Populated place (general)
                            "PPLG",
                            "PPLS"
                        )

                        for (i in 0 until results.length()) {
                            val result = results.getJSONObject(i)
                            val featureCode = result.optString("feature_code", "")

                            // Filter by feature code; entries without a code are kept
                            if (featureCode.isNotEmpty() && !allowedFeatureCodes.contains(featureCode)) {
                                continue
                            }

                            val cityName = result.getString("name")
                            val country = result.optString("country", "")

                            // Avoid exact same city name duplicates
                            val cityNameLower = cityName.lowercase(Locale.ROOT)
                            // For "Springfield" with no country, then "Springfield" in the United
                            // States, then "Springfield" in Canada, the first entry becomes
                            // "Springfield, United States" and the third is dropped, because only
                            // entries without a comma get upgraded.
                            if (cityNameLower in seenCities) {
                                // Check if we should replace with more details
                                val existingIndex = cities.indexOfFirst {
                                    it.split(",").first().trim().lowercase(Locale.ROOT) == cityNameLower
                                }
                                if (existingIndex >= 0 && country.isNotEmpty() && !cities[existingIndex].contains(
                                        ","
                                    )
                                ) {
                                    cities[existingIndex] = "$cityName, $country"
                                }
                                continue
                            }

                            val displayName = if (country.isNotEmpty()) {
                                "$cityName, $country"
                            } else {
                                cityName
                            }

                            cities.add(displayName)
                            seenCities.add(cityNameLower)

                            // Limit results
                            if (cities.size >= 10) break
                        }
                    }
                } else {
                    Log.e(TAG, "Geocoding API search failed with code: $responseCode")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error searching cities", e)
            } finally {
                // Runs after success, HTTP failure or exception alike, releasing the connection.
                urlConnection?.disconnect()
            }

            cities
        }
    }
}
