// Stands in for Firebase Analytics (a service): the entry point over its measurement client.
package com.google.firebase.analytics

import com.google.android.gms.internal.measurement.h0_2

class FirebaseAnalytics(@JvmField val a: h0_2)
