/*
 * Why a page load started; reason is the string form that goes with each value.
 */
package com.torveria.game

enum class LoadReason(@JvmField val reason: String) {
    OPEN_PAGE("open_page"),
    PRE_LOAD("pre_load"),
    TAB_CLICK("tab_click"),
}
