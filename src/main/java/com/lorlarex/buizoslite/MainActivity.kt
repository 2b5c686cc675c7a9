package com.lorlarex.buizoslite

import androidx.core.app.ComponentActivity

/** The app's launcher activity: the update notice opens it, and the product camera binds to its lifecycle. */
class MainActivity : ComponentActivity()
