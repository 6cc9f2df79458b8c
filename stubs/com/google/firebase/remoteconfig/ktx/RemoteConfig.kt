// Stand-in for the com.google.firebase.remoteconfig.ktx.remoteConfig accessor (see ../FirebaseRemoteConfig.kt for why).
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
