/*
 * Notified when an account bind starts and when it ends.
 */
package com.torveria.game

interface AccountListener {
    fun onBindStart()

    fun onBindEnd()
}
