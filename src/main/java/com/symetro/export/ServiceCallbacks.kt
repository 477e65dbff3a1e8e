/*
 * Lets a service report progress and the end, cancelled or not.
 */
package com.symetro.export

interface ServiceCallbacks {
    fun progress(value: Int)
    fun endDialog(cancelled: Boolean)
}
