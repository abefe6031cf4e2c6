package com.evviro.i.widgets.pack.widgets.health

import com.evviro.i.widgets.pack.R

/**
 * Water Widget 1
 * Each tap adds a glass; shows the amount drunk, what remains of the goal and a progress bar
 *
 * Uses the water tracking logic of BaseWaterWidget
 */
class Water1 : BaseWaterWidget() {

    companion object {
        private const val ACTION_TAP = "com.evviro.i.widgets.pack.WATER_TAP_1"
    }

    override fun getLayoutId(): Int = R.layout.water1_layout

    override fun getActionTap(): String = ACTION_TAP
}
