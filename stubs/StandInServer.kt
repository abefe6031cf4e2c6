package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Stand-in server for the app's network hosts, none of which can be reached here: Open-Meteo
 * geocoding, forecast and air quality, api.sunrisesunset.io (weather widgets and
 * WeatherWidgetConfigActivity), Google's favicon service (Bookmark1/2), the wallpapers JSON and
 * images (WallpaperRepository) and the More Apps JSON (MoreAppsConstants.MORE_APPS_URL).
 * Every answer is computed from the request: places come from cities.tsv beside this file, weather,
 * UV and air quality from simple formulas of the coordinates, local date and hour, sunrise and
 * sunset from the NOAA solar position equations, and the wallpapers JSON from the PNG files here.
 * HostMapping routes the app's https URLs to it; start() does both, once per JVM.
 * The data files are read from the stubs directory (system property stubs.dir, default "stubs").
 */
class StandInServer private constructor(val port: Int) {
    companion object {
        private const val PORT = "stubs.standin.port"

        /** Host name → wallpaper collection it serves (files named "<collection>-<name>.png"). */
        private val WALLPAPER_HOSTS = mapOf("wallpapers.example" to "Dark", "wallpaperapi.com" to "Bright")
        private const val MORE_APPS_HOST = "config.example"

        /** The hosts this server answers for, mapped by start(). */
        @JvmField
        val HOSTS: List<String> = listOf(
            "geocoding-api.open-meteo.com", "api.open-meteo.com", "air-quality-api.open-meteo.com",
            "api.sunrisesunset.io", "www.google.com", MORE_APPS_HOST
        ) + WALLPAPER_HOSTS.keys

        /** Starts the server if this JVM has none yet and maps [HOSTS] onto it. */
        @JvmStatic
        fun start(): StandInServer = synchronized(URL::class.java) {
            val port = System.getProperty(PORT)?.toInt() ?: serve().also { System.setProperty(PORT, it.toString()) }
            HostMapping.install(port, HOSTS)
            StandInServer(port)
        }

        private val dir get() = File(System.getProperty("stubs.dir", "stubs"))

        private fun serve(): Int {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val handlers = mapOf<String, (String, String, Map<String, String>) -> Reply>(
                "geocoding-api.open-meteo.com" to ::geocoding,
                "api.open-meteo.com" to ::forecast,
                "air-quality-api.open-meteo.com" to ::airQuality,
                "api.sunrisesunset.io" to ::sunriseSunset,
                "www.google.com" to ::favicon,
                MORE_APPS_HOST to ::moreApps
            ) + WALLPAPER_HOSTS.keys.associateWith { ::wallpapers }
            handlers.forEach { (host, handle) ->
                server.createContext("/$host/") { exchange ->
                    val reply = try {
                        handle(host, exchange.requestURI.path.removePrefix("/$host"), query(exchange.requestURI.rawQuery))
                    } catch (e: IllegalArgumentException) {
                        json(JSONObject().put("error", true).put("reason", e.message), 400)
                    } catch (e: Exception) {
                        Reply(500, "text/plain", e.toString().toByteArray())
                    }
                    exchange.responseHeaders.set("Content-Type", reply.type)
                    exchange.sendResponseHeaders(reply.code, reply.body.size.toLong())
                    exchange.responseBody.use { it.write(reply.body) }
                }
            }
            // The dispatcher thread takes its daemon flag from the thread that starts it, so the
            // server does not keep a JVM alive whose main has returned.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            return server.address.port
        }

        private class Reply(val code: Int, val type: String, val body: ByteArray)

        private fun json(body: Any, code: Int = 200) = Reply(code, "application/json; charset=utf-8", body.toString().toByteArray())
        private fun png(file: File) = if (file.isFile) Reply(200, "image/png", file.readBytes()) else notFound()
        private fun notFound() = Reply(404, "text/plain", "Not found".toByteArray())

        private fun query(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        private fun Map<String, String>.need(key: String): String =
            this[key] ?: throw IllegalArgumentException("Parameter '$key' is required")

        // --- Places -------------------------------------------------------------------------

        private class City(val name: String, val country: String, val admin1: String, val featureCode: String,
                           val latitude: Double, val longitude: Double, val timezone: String)

        private val cities: List<City> by lazy {
            File(dir, "cities.tsv").readLines().drop(1).filter { it.isNotBlank() }.map {
                val f = it.split('\t')
                City(f[0], f[1], f[2], f[3], f[4].toDouble(), f[5].toDouble(), f[6])
            }
        }

        private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT)

        /** The zone of the nearest listed city within about 300 km, else the zone of the longitude's hour. */
        private fun zoneAt(lat: Double, lon: Double): ZoneId {
            val near = cities.minByOrNull { (it.latitude - lat).pow(2) + ((it.longitude - lon) * cos(lat * PI / 180)).pow(2) }
            if (near != null && (near.latitude - lat).pow(2) + ((near.longitude - lon) * cos(lat * PI / 180)).pow(2) < 9) {
                return ZoneId.of(near.timezone)
            }
            val hours = (lon / 15).roundToInt()
            return ZoneId.of(if (hours == 0) "Etc/GMT" else "Etc/GMT" + (if (hours > 0) "-" else "+") + abs(hours))
        }

        /** GET /v1/search?name=&count= : the listed places whose name starts with [name]. */
        private fun geocoding(host: String, path: String, q: Map<String, String>): Reply {
            if (path != "/v1/search") return notFound()
            val name = fold(q["name"].orEmpty().trim())
            val count = (q["count"]?.toInt() ?: 10).coerceIn(1, 100)
            val hits = cities.filter { name.isNotEmpty() && fold(it.name).startsWith(name) }.take(count)
            val body = JSONObject()
            if (hits.isNotEmpty()) {
                body.put("results", JSONArray(hits.map { c ->
                    JSONObject().put("name", c.name).put("latitude", c.latitude).put("longitude", c.longitude)
                        .put("feature_code", c.featureCode).put("country", c.country)
                        .apply { if (c.admin1.isNotEmpty()) put("admin1", c.admin1) }
                }))
            }
            return json(body)
        }

        // --- Weather ------------------------------------------------------------------------

        /** Weather at one place, from simple formulas of its latitude, longitude, local date and hour. */
        private class Place(val lat: Double, val lon: Double, val zone: ZoneId) {
            /** A value in [0, 1) fixed for this place, the local day of [t] and [salt]. */
            fun noise(t: ZonedDateTime, salt: Int): Double {
                val x = sin(lat * 12.9898 + lon * 78.233 + t.toLocalDate().toEpochDay() * 0.7311 + salt * 4.581) * 43758.5453
                return x - floor(x)
            }

            private fun hour(t: ZonedDateTime) = t.hour + t.minute / 60.0

            /** °C: warmer towards the equator, a summer that follows the hemisphere, a 15:00 peak. */
            fun temperature(t: ZonedDateTime): Double {
                val season = cos(2 * PI * (t.dayOfYear - 196) / 365.25) * (if (lat < 0) -1 else 1)
                // The day's offset drifts towards the next day's, so midnight has no step.
                val day = noise(t, 1) + (noise(t.plusDays(1), 1) - noise(t, 1)) * hour(t) / 24
                return 29 - 0.38 * abs(lat) + 0.22 * abs(lat) * season + 6 * day - 3 + 4 * cos(2 * PI * (hour(t) - 15) / 24)
            }

            /** 0 dry .. 1 stormy, from the day and the three-hour block. */
            private fun wetness(t: ZonedDateTime) = 0.5 * noise(t, 2) + 0.5 * noise(t, 10 + t.hour / 3)

            /** WMO weather code; snow instead of rain below 1 °C. */
            fun weatherCode(t: ZonedDateTime): Int {
                val w = wetness(t)
                val snow = temperature(t) < 1
                return when {
                    w < 0.35 -> 0
                    w < 0.5 -> 1
                    w < 0.62 -> 2
                    w < 0.72 -> 3
                    w < 0.76 -> 45
                    w < 0.84 -> if (snow) 71 else 51
                    w < 0.93 -> if (snow) 73 else 61
                    w < 0.97 -> if (snow) 85 else 80
                    else -> if (snow) 75 else 95
                }
            }

            fun precipitation(t: ZonedDateTime): Double = when (weatherCode(t)) {
                51, 71 -> 0.2
                61, 73 -> 1.2
                80, 85 -> 3.0
                75, 95 -> 6.5
                else -> 0.0
            }

            fun humidity(t: ZonedDateTime): Int = (35 + 60 * wetness(t)).roundToInt()
            fun windSpeed(t: ZonedDateTime): Double = round1(4 + 26 * noise(t, 3) * (0.7 + 0.3 * wetness(t)))
            fun windDirection(t: ZonedDateTime): Int = ((360 * noise(t, 4)).toInt() + 5 * t.hour) % 360
            fun apparentTemperature(t: ZonedDateTime): Double = temperature(t) - 0.1 * windSpeed(t) + 0.03 * (humidity(t) - 50)

            /** UV index from the sun's elevation, lowered by cloud. */
            fun uvIndex(t: ZonedDateTime): Double {
                val sinElevation = sunElevationSine(lat, lon, t)
                if (sinElevation <= 0) return 0.0
                val cloud = when (weatherCode(t)) { 0 -> 1.0; 1 -> 0.9; 2 -> 0.75; 3 -> 0.5; else -> 0.35 }
                return round1(10 * sinElevation.pow(2.5) * cloud)
            }

            /** µg/m³, highest in the morning. */
            fun pm25(t: ZonedDateTime): Double = round1((3 + 27 * noise(t, 5)) * (0.85 + 0.3 * cos(2 * PI * (hour(t) - 8) / 24)))
            fun pm10(t: ZonedDateTime): Double = round1(pm25(t) * (1.4 + 0.6 * noise(t, 6)))

            /** European AQI: the higher of the PM2.5 and PM10 sub-indices (bands of 20 points). */
            fun europeanAqi(t: ZonedDateTime): Int =
                maxOf(band(pm25(t), doubleArrayOf(0.0, 10.0, 20.0, 25.0, 50.0, 75.0)),
                      band(pm10(t), doubleArrayOf(0.0, 20.0, 40.0, 50.0, 100.0, 150.0))).roundToInt()

            private fun band(v: Double, bounds: DoubleArray): Double {
                for (i in 1 until bounds.size) {
                    if (v <= bounds[i]) return 20 * (i - 1 + (v - bounds[i - 1]) / (bounds[i] - bounds[i - 1]))
                }
                return 100 + 20 * (v - bounds.last()) / (bounds.last() - bounds[bounds.size - 2])
            }
        }

        private fun round1(v: Double) = (v * 10).roundToLong() / 10.0

        private fun place(q: Map<String, String>): Place {
            val lat = q.need("latitude").toDouble()
            val lon = q.need("longitude").toDouble()
            require(lat in -90.0..90.0 && lon in -180.0..180.0) { "Latitude or longitude out of range" }
            val tz = q["timezone"] ?: "GMT"
            return Place(lat, lon, if (tz == "auto") zoneAt(lat, lon) else ZoneId.of(tz))
        }

        private val MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

        /**
         * The blocks the request lists: current= (now, to the quarter hour), hourly= (24 per day of
         * forecast_days from today's midnight, or forecast_hours from this hour) and daily= (one
         * per day), each variable computed by [value] or [daily].
         */
        private fun timeBlocks(
            q: Map<String, String>, place: Place, defaultDays: Int,
            value: (String, ZonedDateTime) -> Number, daily: ((String, LocalDate) -> Number)?
        ): JSONObject {
            val now = ZonedDateTime.now(place.zone)
            val days = (q["forecast_days"]?.toInt() ?: defaultDays).coerceIn(1, 16)
            fun names(key: String) = q[key]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            val body = JSONObject().put("latitude", place.lat).put("longitude", place.lon).put("timezone", place.zone.id)
            names("current")?.let { vars ->
                val t = now.truncatedTo(ChronoUnit.MINUTES).withMinute(now.minute / 15 * 15)
                body.put("current", JSONObject().put("time", t.format(MINUTE)).apply { vars.forEach { put(it, value(it, t)) } })
            }
            names("hourly")?.let { vars ->
                val hours = q["forecast_hours"]?.toInt()
                val start = if (hours != null) now.truncatedTo(ChronoUnit.HOURS) else now.toLocalDate().atStartOfDay(place.zone)
                val times = (0 until (hours ?: (24 * days))).map { start.plusHours(it.toLong()) }
                body.put("hourly", JSONObject().put("time", JSONArray(times.map { it.format(MINUTE) }))
                    .apply { vars.forEach { v -> put(v, JSONArray(times.map { value(v, it) })) } })
            }
            names("daily")?.let { vars ->
                requireNotNull(daily) { "Daily variables are not available here" }
                val dates = (0 until days).map { now.toLocalDate().plusDays(it.toLong()) }
                body.put("daily", JSONObject().put("time", JSONArray(dates.map { it.toString() }))
                    .apply { vars.forEach { v -> put(v, JSONArray(dates.map { daily(v, it) })) } })
            }
            return body
        }

        /** GET /v1/forecast: temperature_unit, precipitation_unit, timezone, forecast_days/hours. */
        private fun forecast(host: String, path: String, q: Map<String, String>): Reply {
            if (path != "/v1/forecast") return notFound()
            val p = place(q)
            val fahrenheit = q["temperature_unit"] == "fahrenheit"
            fun temp(c: Double) = round1(if (fahrenheit) c * 9 / 5 + 32 else c)
            fun value(name: String, t: ZonedDateTime): Number = when (name) {
                "temperature_2m" -> temp(p.temperature(t))
                "apparent_temperature" -> temp(p.apparentTemperature(t))
                "relative_humidity_2m" -> p.humidity(t)
                "precipitation" -> p.precipitation(t).let { if (q["precipitation_unit"] == "inch") (it / 25.4 * 1000).roundToLong() / 1000.0 else it }
                "weather_code" -> p.weatherCode(t)
                "wind_speed_10m" -> p.windSpeed(t)
                "wind_direction_10m" -> p.windDirection(t)
                "uv_index" -> p.uvIndex(t)
                else -> throw IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value $name")
            }
            // A day's value is taken over its 24 hours: the most severe weather code, or the
            // maximum or minimum of an hourly variable.
            fun daily(name: String, day: LocalDate): Number {
                val hours = (0..23).map { day.atStartOfDay(p.zone).plusHours(it.toLong()) }
                return when {
                    name == "weather_code" -> hours.maxOf { p.weatherCode(it) }
                    name.endsWith("_max") -> hours.maxOf { value(name.removeSuffix("_max"), it).toDouble() }
                    name.endsWith("_min") -> hours.minOf { value(name.removeSuffix("_min"), it).toDouble() }
                    else -> throw IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value $name")
                }
            }
            return json(timeBlocks(q, p, 7, ::value, ::daily))
        }

        /** GET /v1/air-quality: european_aqi, pm10, pm2_5. */
        private fun airQuality(host: String, path: String, q: Map<String, String>): Reply {
            if (path != "/v1/air-quality") return notFound()
            val p = place(q)
            fun value(name: String, t: ZonedDateTime): Number = when (name) {
                "european_aqi" -> p.europeanAqi(t)
                "pm10" -> p.pm10(t)
                "pm2_5" -> p.pm25(t)
                else -> throw IllegalArgumentException("Cannot initialize AirQualityVariable from invalid String value $name")
            }
            return json(timeBlocks(q, p, 5, ::value, null))
        }

        // --- Sun ----------------------------------------------------------------------------

        /** NOAA general solar position: equation of time (minutes) and declination (radians). */
        private fun solar(utc: ZonedDateTime): Pair<Double, Double> {
            val g = 2 * PI / utc.toLocalDate().lengthOfYear() * (utc.dayOfYear - 1 + (utc.hour - 12) / 24.0)
            val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
            val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) +
                0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
            return eqTime to decl
        }

        private fun rad(deg: Double) = deg * PI / 180

        /** Sine of the sun's elevation (cosine of its zenith angle) at [lat], [lon] and time [t]. */
        private fun sunElevationSine(lat: Double, lon: Double, t: ZonedDateTime): Double {
            val utc = t.withZoneSameInstant(ZoneOffset.UTC)
            val (eqTime, decl) = solar(utc)
            val trueSolarMinutes = utc.hour * 60 + utc.minute + utc.second / 60.0 + eqTime + 4 * lon
            val hourAngle = rad(trueSolarMinutes / 4 - 180)
            return sin(rad(lat)) * sin(decl) + cos(rad(lat)) * cos(decl) * cos(hourAngle)
        }

        /**
         * GET /json?lat=&lng= : today's sunrise and sunset in the place's zone, from the NOAA
         * sunrise equation (zenith 90.833°). Under polar day or night they meet at solar noon or midnight.
         */
        private fun sunriseSunset(host: String, path: String, q: Map<String, String>): Reply {
            if (path != "/json") return notFound()
            val lat = q.need("lat").toDouble()
            val lng = q.need("lng").toDouble()
            val zone = zoneAt(lat, lng)
            val date = LocalDate.now(zone)
            val (eqTime, decl) = solar(date.atTime(12, 0).atZone(ZoneOffset.UTC))
            val cosHourAngle = (cos(rad(90.833)) / (cos(rad(lat)) * cos(decl)) - tan(rad(lat)) * tan(decl)).coerceIn(-1.0, 1.0)
            val hourAngle = acos(cosHourAngle) * 180 / PI
            val clock = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US)
            fun at(utcMinutes: Double) =
                date.atStartOfDay(ZoneOffset.UTC).plusSeconds((utcMinutes * 60).roundToLong()).withZoneSameInstant(zone).format(clock)
            val results = JSONObject()
                .put("date", date.toString())
                .put("sunrise", at(720 - 4 * (lng + hourAngle) - eqTime))
                .put("sunset", at(720 - 4 * (lng - hourAngle) - eqTime))
                .put("timezone", zone.id)
            return json(JSONObject().put("results", results).put("status", "OK"))
        }

        // --- Images and lists ---------------------------------------------------------------

        /** GET /s2/favicons?domain=&sz= : one icon for every domain. */
        private fun favicon(host: String, path: String, q: Map<String, String>): Reply =
            if (path == "/s2/favicons") png(File(dir, "icon.png")) else notFound()

        /**
         * A .json path lists this host's collection of PNG files, with image URLs in the same
         * folder on the same host; a .png path serves one of them.
         */
        private fun wallpapers(host: String, path: String, q: Map<String, String>): Reply {
            val collection = WALLPAPER_HOSTS.getValue(host)
            val file = path.substringAfterLast('/')
            if (file.endsWith(".png")) return if (file.startsWith("$collection-")) png(File(dir, file)) else notFound()
            if (!file.endsWith(".json")) return notFound()
            val images = dir.listFiles { f -> f.name.startsWith("$collection-") && f.name.endsWith(".png") }.orEmpty().sortedBy { it.name }
            return json(JSONArray(images.map { f ->
                val bytes = f.readBytes()
                val header = ByteBuffer.wrap(bytes)
                val url = "https://$host${path.substringBeforeLast('/')}/${f.name}"
                JSONObject()
                    .put("name", f.name.removePrefix("$collection-").removeSuffix(".png"))
                    .put("author", "Stand-in server")
                    .put("url", url)
                    .put("thumbnail", url)
                    .put("collections", collection)
                    .put("downloadable", true)
                    .put("size", bytes.size.toLong())
                    .put("dimensions", "${header.getInt(16)}x${header.getInt(20)}")
                    .put("copyright", "Solid colour placeholder")
            }))
        }

        private val MORE_APPS = listOf(
            Triple("Sample Notes", "Notes and checklists on your home screen", "com.example.samplestudio.notes"),
            Triple("Sample Timer", "A focus timer with a widget", "com.example.samplestudio.timer"),
            Triple("Sample Icons", "An icon pack to match your widgets", "com.example.samplestudio.icons")
        )

        /** GET /more-apps/more.json : the More Apps list; its icons under /more-apps/icons/<package>.png. */
        private fun moreApps(host: String, path: String, q: Map<String, String>): Reply {
            if (path.startsWith("/more-apps/icons/")) {
                val pkg = path.removePrefix("/more-apps/icons/").removeSuffix(".png")
                return if (MORE_APPS.any { it.third == pkg }) png(File(dir, "icon.png")) else notFound()
            }
            if (path != "/more-apps/more.json") return notFound()
            return json(JSONObject().put("apps", JSONArray(MORE_APPS.map { (name, description, pkg) ->
                JSONObject().put("name", name).put("description", description).put("packageName", pkg)
                    .put("iconUrl", "https://$host/more-apps/icons/$pkg.png")
            })))
        }
    }
}
