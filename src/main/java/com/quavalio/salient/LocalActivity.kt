@file:JvmName("LocalActivityKt")

package com.quavalio.salient

import android.app.Activity
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The Activity that hosts the composition; the caller provides it around its content, since the
 * Compose runtime alone cannot find it.
 */
val localActivity = staticCompositionLocalOf<Activity> { error("localActivity is not provided") }
