// Stands in for the Firebase Analytics measurement client (a service) and the calls it runs: an in-memory
// service. When it is not available it answers every call with no bundle.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import java.time.Clock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class h0_2 {
    @JvmField
    val b: Clock = Clock.systemUTC()

    /** Bumped by each generated-id fallback. */
    @JvmField
    var f = 0L

    @JvmField
    var available = true

    /** screen_name, screen_class, app_instance_id, gmp_app_id, session_id, max_user_properties. */
    @JvmField
    val info = HashMap<String, Any?>()

    @JvmField
    val userProperties = Bundle()

    @JvmField
    val conditionalProperties = ArrayList<Bundle>()

    @JvmField
    val events = ArrayList<Bundle>()

    /** Ad units being exposed, with the time the exposure began. */
    @JvmField
    val adExposures = HashMap<String, Long>()

    internal var eventIds = 0L

    fun b(task: Runnable) = task.run()

    internal fun answer(result: zzdm, value: Any?) {
        if (!available) return result.send(null)
        val out = Bundle()
        when (value) {
            is Int -> out.putInt("r", value)
            is Long -> out.putLong("r", value)
            is String -> out.putString("r", value)
            is ArrayList<*> -> out.putParcelableArrayList("r", ArrayList(value.map { it as Bundle }))
        }
        result.send(out)
    }
}

/** Receives one bundle from the service; m / o wait for it up to a timeout. */
class zzdm {
    private val latch = CountDownLatch(1)

    @Volatile
    private var bundle: Bundle? = null

    fun send(b: Bundle?) {
        bundle = b
        latch.countDown()
    }

    fun m(timeoutMs: Long): Bundle? {
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            return null
        }
        return bundle
    }

    fun o(timeoutMs: Long): String? = zza(m(timeoutMs), String::class.java) as String?

    companion object {
        /** The bundle's "r" value as type, or null. */
        @JvmStatic
        fun zza(bundle: Bundle?, type: Class<*>): Any? = bundle?.get("r")?.let { type.cast(it) }
    }
}

private val INFO_KEYS = arrayOf("screen_name", null, "app_instance_id", "screen_class", "gmp_app_id", "app_instance_id", "session_id")

/** Kinds 0-6: screen name, a new event id, cached app instance id, screen class, GMP app id, app instance id, session id. */
class r0(private val c: h0_2, private val result: zzdm, private val kind: Int) : Runnable {
    override fun run() = c.answer(result, if (kind == 1) ++c.eventIds else c.info[INFO_KEYS[kind]])
}

/** The maximum number of user properties. */
class j0_2(private val c: h0_2, private val origin: String?, private val result: zzdm, private val kind: Int) : Runnable {
    override fun run() = c.answer(result, c.info["max_user_properties"])
}

/** Sets a conditional user property. */
class l0_2(private val c: h0_2, private val property: Bundle, private val kind: Int) : Runnable {
    override fun run() {
        c.conditionalProperties.add(Bundle(property))
    }
}

/** Kind 2 begins an ad unit's exposure, kind 1 ends it. */
class m0_2(private val c: h0_2, private val adUnitId: String, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) c.adExposures[adUnitId] = c.b.millis() else c.adExposures.remove(adUnitId)
    }
}

/** Kind 0 clears the conditional user property named name; kind 1 answers those whose name starts with prefix. */
class k0_2(private val c: h0_2, private val name: String?, origin: String?, params: Bundle?, private val kind: Int) : Runnable {
    private var result: zzdm? = null

    constructor(c: h0_2, origin: String?, prefix: String?, result: zzdm, kind: Int) : this(c, prefix, origin, null, kind) {
        this.result = result
    }

    override fun run() {
        if (kind == 0) {
            c.conditionalProperties.removeAll { it.getString("name") == name }
        } else {
            c.answer(result!!, ArrayList(c.conditionalProperties.filter { it.getString("name").orEmpty().startsWith(name.orEmpty()) }))
        }
    }
}

/** With a bundle: logs an event. With a result: answers the user properties starting with prefix ("_" ones only if asked). */
class i0_2(
    private val c: h0_2,
    private val origin: String?,
    private val name: String?,
    private val params: Bundle?,
    private val flag: Boolean,
    kind: Int,
) : Runnable {
    private var result: zzdm? = null

    constructor(c: h0_2, origin: String?, prefix: String?, includeInternal: Boolean, result: zzdm) : this(c, origin, prefix, null, includeInternal, 0) {
        this.result = result
    }

    override fun run() {
        val result = result
        if (result == null) {
            c.events.add(Bundle().apply { putString("origin", origin); putString("name", name); putBundle("params", params) })
            return
        }
        if (!c.available) return result.send(null)
        val out = Bundle(c.userProperties)
        for (key in c.userProperties.keySet()) {
            if (!key.startsWith(name.orEmpty()) || (!flag && key.startsWith("_"))) out.remove(key)
        }
        result.send(out)
    }
}
