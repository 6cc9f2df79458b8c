// Stand-in for the com.google.firebase.functions.ktx.functions accessor (see ../FirebaseFunctions.kt for why).
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
