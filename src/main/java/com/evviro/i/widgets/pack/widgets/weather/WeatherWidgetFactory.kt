/*
 * Chooses a WeatherWidgetProvider for a provider name by testing prefixes in order. The first
 * match wins, and a name matching none, the empty string included, gets WeatherWidget1. Prefixes
 * are case-sensitive, so a name starting with "SunSetRise" never reaches the "Sunset" branch.
 */
package com.evviro.i.widgets.pack.widgets.weather

object WeatherWidgetFactory {
    fun createProvider(providerName: String): WeatherWidgetProvider {
        return when {
            providerName.startsWith("Weather6") -> WeatherWidget6()
            providerName.startsWith("Weather5") -> WeatherWidgetCard1()
            // Names starting with Weather5 and WeatherCard1 share one provider class, as do
            // WeatherBar1 and WeatherCard below.
            providerName.startsWith("WeatherCard1") -> WeatherWidgetCard1()
            providerName.startsWith("WeatherBar1") -> WeatherWidgetCard()
            providerName.startsWith("WeatherCard") -> WeatherWidgetCard()
            providerName.startsWith("Weather3") -> WeatherWidget3()
            providerName.startsWith("Weather2") -> WeatherWidget2()
            // Longer prefixes must stay above the shorter ones they extend: "SunSetRise2" also
            // starts with "SunSetRise", and "WeatherAirQ2" and "WeatherCard1" would otherwise be
            // caught by "WeatherAirQ" and "WeatherCard".
            providerName.startsWith("SunSetRise2") -> WidgetWeatherSunSetRise2()
            providerName.startsWith("SunSetRise") -> WidgetWeatherSunSetRise()
            providerName.startsWith("Wind1") -> WidgetWeatherWind()
            providerName.startsWith("Wind2") -> WidgetWeatherWind2()
            providerName.startsWith("Sunset") -> WidgetWeatherSunset()
            providerName.startsWith("Sunrise") -> WidgetWeatherSunrise()
            providerName.startsWith("WeatherForecast5") -> WeatherWidgetForecast5()
            providerName.startsWith("WeatherForecast4") -> WeatherWidgetForecast4()
            providerName.startsWith("WeatherForecast3") -> WeatherWidgetForecast3()
            providerName.startsWith("WeatherForecast2") -> WeatherWidgetForecast2()
            providerName.startsWith("WeatherForecast1") -> WeatherWidgetForecast1()
            providerName.startsWith("WeatherAirQ2") -> WeatherWidgetAirQ2()
            providerName.startsWith("WeatherAirQ") -> WeatherWidgetAirQ()
            providerName.startsWith("WeatherUV2") -> WeatherWidgetUV2()
            providerName.startsWith("WeatherUV1") -> WeatherWidgetUV1()
            else -> WeatherWidget1()
        }
    }
}
