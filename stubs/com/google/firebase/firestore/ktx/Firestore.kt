// Stand-in for the com.google.firebase.firestore.ktx.firestore accessor (see ../FirebaseFirestore.kt for why).
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
