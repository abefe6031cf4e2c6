package stubs

import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stand-in for DNS and TLS to the app's network hosts, which can't be reached here. Once installed,
 * an https URL whose host has a route is opened as plain http to 127.0.0.1:<port>, with the host
 * name as the first path segment (https://api.open-meteo.com/v1/forecast?… becomes
 * http://127.0.0.1:<port>/api.open-meteo.com/v1/forecast?…), so the app keeps its own URLs. Other
 * hosts keep the JDK's https handler.
 *
 * URL.setURLStreamHandlerFactory can run once per JVM, and Robolectric loads this class once per
 * sandbox, so the installed flag and the routes live in system properties, guarded by the
 * java.net.URL class lock. URLs made before the install keep the JDK handler.
 */
object HostMapping {
    private const val INSTALLED = "stubs.hostmapping.installed"
    private const val ROUTE = "stubs.hostmapping.route."

    /** Routes every host in [hosts] to 127.0.0.1:[port], installing the https handler if needed. */
    @JvmStatic
    fun install(port: Int, hosts: Collection<String>) {
        synchronized(URL::class.java) {
            hosts.forEach { System.setProperty(ROUTE + it.lowercase(), port.toString()) }
            if (System.getProperty(INSTALLED) == null) {
                // The JDK's https handler can't be created directly; a URL made now keeps it.
                val jdkHttps = URL("https://x.invalid/")
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler(jdkHttps) else null }
                System.setProperty(INSTALLED, "true")
            }
        }
    }

    private fun portOf(host: String?): Int? =
        host?.let { System.getProperty(ROUTE + it.lowercase()) }?.toInt()

    private class Handler(private val jdkHttps: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)

        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val port = portOf(u.host)
            if (port == null) {
                val jdk = URL(jdkHttps, u.toExternalForm())
                return if (p == null) jdk.openConnection() else jdk.openConnection(p)
            }
            val mapped = URL("http", "127.0.0.1", port, "/" + u.host.lowercase() + u.file.ifEmpty { "/" })
            return mapped.openConnection(Proxy.NO_PROXY)
        }

        override fun getDefaultPort(): Int = 443

        // URL.equals and hashCode resolve the host; a mapped host has no address, so they compare names.
        override fun getHostAddress(u: URL): InetAddress? = if (portOf(u.host) != null) null else super.getHostAddress(u)
    }
}
