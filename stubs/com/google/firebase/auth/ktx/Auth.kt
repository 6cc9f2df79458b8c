// Stand-in for the com.google.firebase.auth.ktx.auth accessor (see ../FirebaseAuth.kt for why).
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
