/*
 * Gives WeatherForecast2 a five-day form: its own layout and five day rows, each holding the view
 * ids for a day's name, icon and temperature.
 */
package com.evviro.i.widgets.pack.widgets.weather

import com.evviro.i.widgets.pack.R

/** WeatherForecast2 with a row for each of the next five days. */
class WeatherForecast5 : WeatherForecast2() {
    override val layoutId = R.layout.widget_weather_forecast5

    override val dayRows = listOf(
        Triple(R.id.day1_name, R.id.day1_icon, R.id.day1_temp),
        Triple(R.id.day2_name, R.id.day2_icon, R.id.day2_temp),
        Triple(R.id.day3_name, R.id.day3_icon, R.id.day3_temp),
        Triple(R.id.day4_name, R.id.day4_icon, R.id.day4_temp),
        Triple(R.id.day5_name, R.id.day5_icon, R.id.day5_temp)
    )
}
