/*
 * Each report method builds one analytics event from commonParams plus its own values and sends it
 * through reportEvent to AppLog.
 */
package com.torveria.game

import android.webkit.WebView
import org.json.JSONObject

/**
 * Sends each page event of PageHookTracker through ConfigManager.logEvent: the common page params
 * with the event's own values.
 */
object PageEventReporter {
    @JvmStatic
    fun reportEvent(event: String, params: JSONObject?) {
        ConfigManager.getInstance().logEvent(event, params)
    }

    /**
     * Values are put into commonParams itself, and that object is what gets sent. A value
     * overwrites a common key of the same name, and a null value removes the key, as org.json's
     * put does. A params object reused across calls keeps the keys of earlier events.
     */
    private fun report(event: String, commonParams: JSONObject, vararg values: Pair<String, Any?>) {
        values.forEach { (key, value) -> commonParams.put(key, value) }
        reportEvent(event, commonParams)
    }

    /**
     * is_succ is "succ" or "fail" and has_timing_error is 1 or 0; the durations come from info and
     * stay -1 when they were not recorded.
     */
    @JvmStatic
    fun reportPageLoadDuration(isSuccess: Boolean, errorCode: Int, duration: Long, commonParams: JSONObject, info: PageInfo) =
        report(
            "ug_sdk_luckycat_page_load_duration", commonParams,
            "is_succ" to if (isSuccess) "succ" else "fail", "error_code" to errorCode, "duration" to duration,
            "has_timing_error" to if (info.hasTimingError) 1 else 0,
            "page_load_duration" to info.pageLoadDuration,
            "start_load_url_duration" to info.startLoadUrlDuration,
            "load_template_duration" to info.loadTemplateDuration,
            "load_resource_duration" to info.loadResourceDuration,
            "template_to_resource_duration" to info.templateToResourceDuration,
            "resource_to_page_load_end_duration" to info.resourceToPageLoadEndDuration,
        )

    /**
     * Sends the load time together with how long after the end and after the start of WebView
     * creation it came.
     */
    @JvmStatic
    fun reportLoadUrl(loadTime: Long, sinceCreateEnd: Long, sinceCreateStart: Long, commonParams: JSONObject) =
        report(
            "ug_sdk_luckycat_page_load_url", commonParams, "load_timestamp" to loadTime,
            "create_end_to_load_duration" to sinceCreateEnd, "create_start_to_load_duration" to sinceCreateStart,
        )

    @JvmStatic
    fun reportErrorPageShow(errorCode: Int, commonParams: JSONObject) =
        report("ug_sdk_luckycat_page_error_page_show", commonParams, "error_code" to errorCode)

    @JvmStatic
    fun reportErrorPageClick(errorCode: Int, commonParams: JSONObject) =
        report("ug_sdk_luckycat_page_error_page_click", commonParams, "error_code" to errorCode)

    /**
     * Hook events send only the common params.
     */
    @JvmStatic
    fun reportNativeHookStart(commonParams: JSONObject) = report("ug_sdk_luckycat_page_hook_native_started", commonParams)

    @JvmStatic
    fun reportNativeHookFinish(commonParams: JSONObject) = report("ug_sdk_luckycat_page_hook_native_finished", commonParams)

    /**
     * The start and end events carry the same three values; the end event is named ..._start_end.
     */
    @JvmStatic
    fun reportWebViewCreateStart(time: Long, createDuration: Long, duration: Long, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_create_start", commonParams, "timestamp" to time, "create_duration" to createDuration, "duration" to duration)

    @JvmStatic
    fun reportWebViewCreateEnd(time: Long, createDuration: Long, duration: Long, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_create_start_end", commonParams, "timestamp" to time, "create_duration" to createDuration, "duration" to duration)

    @JvmStatic
    fun reportWebViewCreateTime(webView: WebView?, duration: Long, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_create_time", commonParams, "duration" to duration)

    /**
     * A null errorMsg drops error_msg from the event.
     */
    @JvmStatic
    fun reportReceivedError(view: WebView?, errorCode: Int, errorMsg: String?, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_on_received_error", commonParams, "error_code" to errorCode, "error_msg" to errorMsg)

    @JvmStatic
    fun reportHttpError(view: WebView?, errorCode: Int, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_on_http_error", commonParams, "error_code" to errorCode)

    @JvmStatic
    fun reportLowError(view: WebView?, errorCode: Int, errorMsg: String?, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_on_received_low_error", commonParams, "error_code" to errorCode, "error_msg" to errorMsg)

    @JvmStatic
    fun reportSslError(view: WebView?, errorCode: Int, commonParams: JSONObject) =
        report("ug_sdk_luckycat_webview_on_ssl_error", commonParams, "error_code" to errorCode)

    @JvmStatic
    fun reportLoadingShow(commonParams: JSONObject) = report("ug_sdk_luckycat_page_loading_show", commonParams)

    /**
     * reportLoadingDismiss and reportLoadingDuration send the same values under two event names.
     */
    @JvmStatic
    fun reportLoadingDismiss(duration: Long, dismissReason: String?, commonParams: JSONObject) =
        report("ug_sdk_luckycat_page_loading_dismiss", commonParams, "duration" to duration, "dismiss_reason" to dismissReason)

    @JvmStatic
    fun reportLoadingDuration(duration: Long, dismissReason: String?, commonParams: JSONObject) =
        report("ug_sdk_luckycat_page_loading_duration", commonParams, "duration" to duration, "dismiss_reason" to dismissReason)

    /**
     * Here the caller's key is itself the event name, with param and result added.
     */
    @JvmStatic
    fun reportWebEvent(key: String, param: String?, result: String?, commonParams: JSONObject) =
        report(key, commonParams, "param" to param, "result" to result)
}
