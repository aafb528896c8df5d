@file:JvmName("PhoneDataKt")

package io.github.quatetix.dialer

import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * True only while this app holds the dialer role. RoleManager needs API 29 or later.
 */
fun Context.isDefaultDialer(): Boolean =
    getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
