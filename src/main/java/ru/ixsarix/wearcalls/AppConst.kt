/*
 * Holds the broadcast action name and the permission lists, and filters a permission array down to
 * the ones not yet granted. The combined list is built once, when the companion initializes, from
 * the contacts, phone and call-log groups in that order.
 */
package ru.ixsarix.wearcalls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class AppConst {
    companion object {
        const val WEAR_TRACKER_GET_LOG_ACTION = "WearTrackerGetLogAction"

        private val contactsPermissions = listOf(
            Manifest.permission.READ_CONTACTS,
        )

        private val callLogPermissions= listOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
        )

        fun getPhonePermissions(): List<String> {
            val list = mutableListOf<String>(
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.MANAGE_OWN_CALLS,
            )
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so it is
            // added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                list.add(Manifest.permission.POST_NOTIFICATIONS)
            return list
        }

        /**
         * Computed once at class initialization, so the SDK check inside getPhonePermissions is
         * applied once per process.
         */
        private val allPermissions = contactsPermissions +
            getPhonePermissions() +
            callLogPermissions

        fun getContactsPermissions() = contactsPermissions

        fun getCallLogPermissions() = callLogPermissions

        fun getAllPermissions() = allPermissions

        /**
         * Returns the denied permissions in input order. Duplicates in the input stay duplicated,
         * and an empty array gives an empty list.
         */
        fun checkPermissions(context: Context, listOfPermissions: Array<String>): List<String> {
            val permissionsToRequest = ArrayList<String>()
            for (permission in listOfPermissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    permissionsToRequest.add(permission)
                }
            }
            return permissionsToRequest
        }
    }
}
