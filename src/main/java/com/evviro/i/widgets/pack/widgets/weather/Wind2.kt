package com.evviro.i.widgets.pack.widgets.weather

import com.evviro.i.widgets.pack.R

/** Wind1 in the second layout. */
class Wind2 : Wind1() {
    override val layoutId = R.layout.widget_weather_wind2
}
