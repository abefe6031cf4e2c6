package stubs

import android.net.TetheringManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stands in for the device's tethering service, which Robolectric does not have: the framework's
 * TetheringManager waits for that service forever, so ConnectivityManager.getTetheredIfaces (read
 * by the hotspot tiles and ConnectivityMonitorService) would never return. Here the tethered
 * interfaces are a list a test can fill; empty means no hotspot is up. Registered for every test
 * and the start in robolectric.properties.
 */
@Implements(value = TetheringManager::class, isInAndroidSdk = false)
class ShadowTetheringManager {

    @Implementation
    protected fun getTetheredIfaces(): Array<String> = tetheredIfaces.toTypedArray()

    companion object {
        val tetheredIfaces = mutableListOf<String>()

        @JvmStatic
        @Resetter
        fun reset() {
            tetheredIfaces.clear()
        }
    }
}
