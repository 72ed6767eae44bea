/*
 * Measures and reports the loading of one web page in a WebView container, keeping all of its
 * state in the shared pageInfo record. The expected order is: setupPageInfo, then startPageLoad
 * for each load, then the WebView hooks (onWebViewCreateStart, onWebViewCreated, onLoadUrl,
 * onLoadTemplateSuccess, onLoadResourceSuccess) as each step happens, and finally
 * onPageShowSuccess or onErrorPageShow to close the load. Each timing step stores a time on
 * pageInfo, works out a duration from an earlier time, and sends an event. Every payload starts
 * from buildPageParams, a flat JSON snapshot of pageInfo. The error, loading-overlay and
 * visibility hooks report alongside these steps without touching the timing chain.
 */
package com.torveria.game;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bytedance.ug.sdk.luckycat.api.model.LuckyCatFetchError;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one page's load lifecycle in a single mutable PageInfo and sends an event for each step.
 * Timestamps use -1 for "not yet recorded". Each timing is recorded at most once; a repeat or an
 * out-of-order call sets hasTimingError instead of overwriting; startPageLoad clears them for the
 * next load.
 */
public final class PageHookTracker {
    /**
     * Tag for the Logger.e trace lines; the timing bookkeeping logs under "PageInfo" instead.
     */
    private static final String logTag = "UG_SDK_LUCKYCAT_PAGE_HOOK_TAG";
    /**
     * Holds the current load. startPageLoad reuses this same object for the next load rather than
     * replacing it. Fields it does not reset therefore carry over between loads: the WebView
     * create timestamps, visibility, the HTML-cache flag and the loading-show timestamp.
     */
    public PageInfo pageInfo = new PageInfo();
    /**
     * Assigned only in startPageLoad, from pageInfo, so it refers to the same object rather than a
     * copy. It stays null until the first startPageLoad call.
     */
    PageInfo lastPageInfo;

    /**
     * Static, so shared by every tracker in the process. It is true until the first
     * onWebViewCreated call. As a result, only pages set up before any WebView finished creating
     * are marked isFirstCreate.
     */
    private static boolean firstWebViewCreate = true;

    /**
     * Stored by onWebViewCreated; the two visibility reports send nothing while it is null.
     */
    private WebView webView;


    /**
     * Fills only the descriptive fields of pageInfo. It records no timestamps and does not mark
     * the page as loading. getPageLoadType may consume the stored first-tab flag, so a tab gets
     * "tab_first" only on the first call that finds the flag still set.
     */
    public final void setupPageInfo(String loadUrl, boolean isTab, ContainerType container, LoadReason loadReason) {
        this.pageInfo.url = loadUrl;
        this.pageInfo.loadReason = loadReason;
        this.pageInfo.containerType = container;
        this.pageInfo.pageLoadType = getPageLoadType(isTab);
        this.pageInfo.isFirstCreate = firstWebViewCreate;
        this.pageInfo.isTab = isTab;
    }

    // The first tab load is reported as "tab_first" once, then the stored flag is cleared.
    private static String getPageLoadType(boolean isTab) {
        String type;
        if (!isTab) {
            type = "new_page";
        } else if (LocalStore.getInstance().getBoolean("first_load_task_tab", Boolean.TRUE)) {
            type = "tab_first";
            LocalStore.getInstance().putBoolean("first_load_task_tab", false);
        } else {
            type = "tab";
        }
        return type;
    }

    /**
     * Only flips isVisible, which buildPageParams reports as page_visible 1 or 0.
     */
    private void onPageVisible() {
        Logger.d(logTag, "onPageVisible");
        if (this.pageInfo != null) {
            this.pageInfo.isVisible = true;
        }
    }

    /**
     * Marks the page both hidden and left. isPageOut stays true until the next startPageLoad
     * clears it, while isVisible comes back through onPageVisible.
     */
    private void onPageInvisible() {
        Logger.d(logTag, "onPageInvisible");
        if (this.pageInfo != null) {
            this.pageInfo.isVisible = false;
            this.pageInfo.isPageOut = true;
        }
    }

    private boolean isPageVisible() {
        return this.pageInfo != null ? this.pageInfo.isVisible : false;
    }

    public final void startPageLoad(final String loadUrl, final LoadReason loadReason) {
        // lastPageInfo and pageInfo are the same object. The check below therefore reads the
        // loading flag of the load before this call, and it must run before isLoading is set again
        // further down.
        this.lastPageInfo = this.pageInfo;

        // A new load started while the previous one was still loading.
        if (this.lastPageInfo.isLoading) {
            // The overlap event describes the old load, with the new load's reason added as
            // error_load_reason. It is built before any field is reset, so it still carries the
            // old url and timestamps.
            JSONObject commonParams = buildPageParams(this.lastPageInfo);
            try {
                commonParams.put("error_load_reason", loadReason.reason);
            } catch (JSONException e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            Logger.e(logTag, "ug_sdk_luckycat_page_load_error_start;common_params:" + commonParams);
            JSONObject params = null;
            try {
                // The report gets a copy parsed from the string form; if parsing throws, params
                // stays null and null is passed on.
                params = new JSONObject(commonParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PageEventReporter.reportEvent("ug_sdk_luckycat_page_load_error_start", params);
        }

        // Only the fields of a single load are reset here; the WebView-level fields on the record
        // keep their values.
        this.pageInfo.loadReason = loadReason;
        this.pageInfo.url = loadUrl;
        this.pageInfo.pageLoadStartTimestamp = System.currentTimeMillis();
        this.pageInfo.isPageOut = false;
        this.pageInfo.isLoading = true;
        // Each load records its own timings.
        this.pageInfo.hasTimingError = false;
        // -1 marks each milestone as not yet recorded, which is what the later hooks test before
        // storing a time. Without this reset they would find the previous load's times and flag
        // hasTimingError.
        this.pageInfo.pageLoadEndTimestamp = this.pageInfo.startLoadUrlTimestamp = this.pageInfo.loadTemplateSuccessTimestamp = this.pageInfo.loadResourceSuccessTimestamp = -1L;
        // Durations also go back to -1, so a duration this load never computes is not left over
        // from the previous load.
        this.pageInfo.pageLoadDuration = this.pageInfo.startLoadUrlDuration = this.pageInfo.loadTemplateDuration = this.pageInfo.loadResourceDuration = this.pageInfo.templateToResourceDuration = this.pageInfo.resourceToPageLoadEndDuration = -1L;

        // "tab_first" survives only for a load started by a tab click; any other reason downgrades
        // it to "tab" on this record, and only setupPageInfo sets the type again.
        if (this.pageInfo.pageLoadType.equals("tab_first") && LoadReason.TAB_CLICK != loadReason) {
            this.pageInfo.pageLoadType = "tab";
        }

        Logger.e(logTag, "ug_sdk_luckycat_page_load_start_;common_params:" + buildPageParams(this.pageInfo));

        // The start event is built after the reset, so it carries loading_status 1 and the new url
        // and reason.
        JSONObject base = buildPageParams(this.pageInfo);
        JSONObject extra = null;
        try {
            extra = new JSONObject(base.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PageEventReporter.reportEvent("ug_sdk_luckycat_page_load_start", extra);
    }

    /**
     * Closes the timing chain and sends the end and duration events. Example: start at 1000,
     * resource at 1600 and end at 1900 give pageLoadDuration 900 and resourceToPageLoadEndDuration
     * 300. On failure the resource gap is neither checked nor computed.
     */
    private void finishPageLoad(boolean isPageSuccess, int errorCode) {
        if (this.pageInfo != null) {
            PageInfo info = this.pageInfo;
            Logger.d("PageInfo", "onPageLoadEnd");
            // A second end for the same load keeps the first end time and only flags the error.
            if (info.pageLoadEndTimestamp != -1L) {
                Logger.d("PageInfo", "mPageLoadEndTimestamp != -1");
                info.hasTimingError = true;
            } else {
                info.pageLoadEndTimestamp = System.currentTimeMillis();
                if (info.pageLoadStartTimestamp == -1L) {
                    Logger.d("PageInfo", "mPageLoadStartTimestamp == -1");
                    info.hasTimingError = true;
                } else {
                    info.pageLoadDuration = info.pageLoadEndTimestamp - info.pageLoadStartTimestamp;
                    if (isPageSuccess) {
                        if (info.loadResourceSuccessTimestamp == -1L) {
                            Logger.d("PageInfo", "mLoadResourceSuccessTimestamp == -1");
                            info.hasTimingError = true;
                        } else {
                            info.resourceToPageLoadEndDuration = info.pageLoadEndTimestamp - info.loadResourceSuccessTimestamp;
                        }
                    }
                }
            }
        }

        // This duration is recomputed from the clock rather than read from pageLoadDuration. It is
        // therefore reported even when this end is a repeat, measured from the same start time.
        long duration = System.currentTimeMillis() - this.pageInfo.pageLoadStartTimestamp;
        Logger.e(logTag, "ug_sdk_luckycat_page_load_end_;isSuccess:" + isPageSuccess + ";errorCode:" + errorCode + ";duration:" + duration + ";common_params:" + buildPageParams(this.pageInfo));

        JSONObject commonParams = buildPageParams(this.pageInfo);
        JSONObject params = null;
        try {
            params = new JSONObject(commonParams.toString());
            // is_succ is sent as the string "succ" or "fail", not as a boolean.
            params.put("is_succ", isPageSuccess ? "succ" : "fail");
            params.put("error_code", errorCode);
            params.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PageEventReporter.reportEvent("ug_sdk_luckycat_page_load_end", params);

        this.reportPageLoadDuration(isPageSuccess, errorCode, duration);
    }

    /**
     * Passes the live record alongside its JSON snapshot, so the step durations computed in
     * finishPageLoad travel with this report.
     */
    private void reportPageLoadDuration(boolean isPageSuccess, int errorCode, long duration) {
        Logger.e(logTag, "ug_sdk_luckycat_page_load_duration_;duration:" + duration + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportPageLoadDuration(isPageSuccess, errorCode, duration, buildPageParams(this.pageInfo), this.pageInfo);
    }

    /**
     * Marks the moment the URL is handed to the WebView. firstLoadUrlTimestamp is set only while
     * it is zero or below, and startPageLoad does not reset it, so it keeps the first call on this
     * record. webViewLoadTimestamp, in contrast, moves on every call.
     */
    public final void onLoadUrl() {
        if (this.pageInfo != null) {
            PageInfo info = this.pageInfo;
            Logger.d("PageInfo", "onLoadResourceSuccess");
            long currentTimeMillis = System.currentTimeMillis();
            if (info.firstLoadUrlTimestamp <= 0L) {
                info.firstLoadUrlTimestamp = currentTimeMillis;
            }
            info.webViewLoadTimestamp = currentTimeMillis;
            if (info.startLoadUrlTimestamp != -1L) {
                Logger.d("PageInfo", "mStartLoadUrlTimestamp != -1");
                info.hasTimingError = true;
            } else {
                // The clock is read again here, so this time can differ slightly from
                // webViewLoadTimestamp.
                info.startLoadUrlTimestamp = System.currentTimeMillis();
                if (info.pageLoadStartTimestamp == -1L) {
                    Logger.d("PageInfo", "mPageLoadStartTimestamp == -1");
                    info.hasTimingError = true;
                } else {
                    // Example: a load started at 1000 and a URL handed over at 1050 give
                    // startLoadUrlDuration 50.
                    info.startLoadUrlDuration = info.startLoadUrlTimestamp - info.pageLoadStartTimestamp;
                }
            }
        }
        Logger.e(logTag, "ug_sdk_luckycat_page_load_url_;common_params:" + buildPageParams(this.pageInfo));

        JSONObject commonParams = buildPageParams(this.pageInfo);
        JSONObject params = null;
        try {
            params = new JSONObject(commonParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PageEventReporter.reportEvent("ug_sdk_luckycat_page_load_url", params);

        // The two gaps run from WebView creation end and from creation start to this load.
        // Example: create start 100, create end 400 and load 700 give 300 and 600.
        PageEventReporter.reportLoadUrl(this.pageInfo.webViewLoadTimestamp, this.pageInfo.webViewLoadTimestamp - this.pageInfo.webViewCreateEndTimestamp, this.pageInfo.webViewLoadTimestamp - this.pageInfo.webViewCreateStartTimestamp, buildPageParams(this.pageInfo));
    }

    /**
     * Reports the error page, then ends the load as failed with the same code. isLoading is
     * cleared only after finishPageLoad, so the end event still shows loading_status 1.
     */
    public final void onErrorPageShow(int errorCode) {
        Logger.e(logTag, "ug_sdk_luckycat_page_error_page_show_;common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportErrorPageShow(errorCode, buildPageParams(this.pageInfo));

        finishPageLoad(false, errorCode);
        this.pageInfo.isLoading = false;
    }

    public final void onPageShowSuccess() {
        // Taken before finishPageLoad stores the end time, so it can be slightly below the
        // duration in the end event.
        long duration = System.currentTimeMillis() - this.pageInfo.pageLoadStartTimestamp;
        Logger.e(logTag, "ug_sdk_luckycat_page_show_success" + ";common_params:" + buildPageParams(this.pageInfo));

        JSONObject commonParams = buildPageParams(this.pageInfo);
        JSONObject fetchResult = null;
        try {
            fetchResult = new JSONObject(commonParams.toString());
            fetchResult.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PageEventReporter.reportEvent("ug_sdk_luckycat_page_show_success", fetchResult);

        // A successful show is reported with error code 0.
        finishPageLoad(true, 0);
        this.pageInfo.isLoading = false;
    }

    public final void onErrorPageClick(int errorCode) {
        Logger.e(logTag, "ug_sdk_luckycat_page_error_page_click_;common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportErrorPageClick(errorCode, buildPageParams(this.pageInfo));
    }

    public final void onNativeHookStart() {
        Logger.e(logTag, "ug_sdk_luckycat_page_hook_native_started_;common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportNativeHookStart(buildPageParams(this.pageInfo));
    }

    public final void onNativeHookFinish() {
        // Picks lastPageInfo when it is marked loading. lastPageInfo is only ever assigned from
        // pageInfo here, so both choices name the same record unless pageInfo, a public field, is
        // replaced from outside.
        PageInfo reportPageInfo = this.lastPageInfo.isLoading ? this.lastPageInfo : this.pageInfo;
        Logger.e(logTag, "ug_sdk_luckycat_page_hook_native_finished_;common_params:" + buildPageParams(reportPageInfo));
        PageEventReporter.reportNativeHookFinish(buildPageParams(reportPageInfo));
    }

    /**
     * Stores webViewCreateStartTimestamp, which onWebViewCreated and onLoadUrl later subtract
     * from.
     */
    public final void onWebViewCreateStart() {
        Logger.e(logTag, "ug_sdk_luckycat_webview_create_start_;common_params:" + buildPageParams(this.pageInfo));

        long webViewCreateStartTime = System.currentTimeMillis();
        this.pageInfo.webViewCreateStartTimestamp = webViewCreateStartTime;
        PageEventReporter.reportWebViewCreateStart(webViewCreateStartTime, 0L, 0L, buildPageParams(this.pageInfo));
    }

    /**
     * Needs onWebViewCreateStart to have run first for the duration to hold a real gap. Example:
     * start 100 and end 400 give 300, which is passed twice to the end report. It also clears the
     * static first-create flag, so every later setupPageInfo marks isFirstCreate false.
     */
    public final void onWebViewCreated(WebView webView, boolean isPreCreateWebView) {
        long createEndTime = System.currentTimeMillis();
        this.webView = webView;
        Logger.e(logTag, "ug_sdk_luckycat_webview_create_start_end_;common_params:" + buildPageParams(this.pageInfo));

        this.pageInfo.isCurrentPrecreate = isPreCreateWebView;
        this.pageInfo.webViewCreateEndTimestamp = createEndTime;
        long duration = createEndTime - this.pageInfo.webViewCreateStartTimestamp;
        this.reportWebViewCreateTime(webView, duration);
        PageEventReporter.reportWebViewCreateEnd(createEndTime, duration, duration, buildPageParams(this.pageInfo));
        firstWebViewCreate = false;
    }

    private void reportWebViewCreateTime(WebView webView, long duration) {
        Logger.e(logTag, "ug_sdk_luckycat_webview_create_time_;common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportWebViewCreateTime(webView, duration, buildPageParams(this.pageInfo));
    }

    public final void onReceivedError(WebView view, WebResourceError error) {
        int error_code = -1;
        String error_msg = "empty";
        // WebResourceError's getErrorCode and getDescription exist only from API 23. On older
        // devices, or with a null error, -1 and "empty" are reported.
        if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            error_code = error.getErrorCode();
            error_msg = error.getDescription().toString();
        }

        Logger.e(logTag, "ug_sdk_luckycat_webview_on_received_error;error_code: " + error_code + ";error_msg:" + error_msg + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportReceivedError(view, error_code, error_msg, buildPageParams(this.pageInfo));
    }

    public final void onHttpError(WebView view, WebResourceResponse error) {
        int errorCode = -1;
        // WebResourceResponse.getStatusCode exists only from API 21; otherwise, or with a null
        // response, -1 is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && error != null) {
            errorCode = error.getStatusCode();
        }

        Logger.e(logTag, "ug_sdk_luckycat_webview_on_http_error_;error_code:" + errorCode + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportHttpError(view, errorCode, buildPageParams(this.pageInfo));
    }

    public final void onReceivedLowError(WebView view, int error_code, String error_msg) {
        Logger.e(logTag, "ug_sdk_luckycat_webview_on_received_low_error_;error_code:" + error_code + "; error_msg:" + error_msg + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportLowError(view, error_code, error_msg, buildPageParams(this.pageInfo));
    }

    public final void onSslError(WebView webView, SslError sslError) {
        int error_code = -1;
        if (sslError != null) {
            // getPrimaryError gives the most severe of the SSL errors the certificate raised.
            error_code = sslError.getPrimaryError();
        }

        Logger.e(logTag, "ug_sdk_luckycat_webview_on_ssl_error_;error_code:" + error_code + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportSslError(webView, error_code, buildPageParams(this.pageInfo));
    }

    // Logs only at every tenth percent and on completion.
    public static void onProgressChanged(int progress) {
        // Only exact matches log, so a jump from 15 to 25 logs nothing. Values of 100 and above
        // are handled by the check below instead.
        int[] SHOW_PROGRESS_NODES = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90};

        for (int progress_node : SHOW_PROGRESS_NODES) {
            if (progress_node == progress) {
                Logger.e(logTag, "ug_sdk_luckycat_webview_on_progress_changed_;progress:" + progress);
            }
        }

        if (progress >= 100) {
            Logger.e(logTag, "ug_sdk_luckycat_webview_on_progress_changed");
        }
    }

    /**
     * This hook and the private ones after it (reload, destroy, attach, fetch error) only write a
     * log line with the snapshot; they send no event.
     */
    private void onGoBack() {
        Logger.e(logTag, "ug_sdk_luckycat_webview_go_back_;common_params:" + buildPageParams(this.pageInfo));
    }

    private void onReload() {
        Logger.e(logTag, "ug_sdk_luckycat_webview_reload_;common_params:" + buildPageParams(this.pageInfo));
    }

    private void onDestroy() {
        Logger.e(logTag, "ug_sdk_luckycat_webview_destory_;common_params:" + buildPageParams(this.pageInfo));
    }

    private void onAttachWindow() {
        Logger.e(logTag, "ug_sdk_luckycat_webview_attach_window_;common_params:" + buildPageParams(this.pageInfo));
    }

    private void onFetchError(LuckyCatFetchError fetchError) {
        Logger.e(logTag, "ug_sdk_luckycat_webview_fetch_error_;error:" + fetchError.toString() + ";common_params:" + buildPageParams(this.pageInfo));
    }

    /**
     * Unlike the other events, this payload holds only key and result, without the common page
     * parameters.
     */
    private void onInsertWindow(String key, String result) {
        Logger.e(logTag, "ug_sdk_luckycat_page_insert_window_;key:" + key + ";result:" + result + ";common_params:" + buildPageParams(this.pageInfo));
        JSONObject params = new JSONObject();
        try {
            params.put("key", key).put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PageEventReporter.reportEvent("ug_sdk_luckycat_page_insert_window", params);
    }

    public final void onLoadingShow() {
        // Read by onLoadingDismiss and not reset anywhere in this class, so a second dismiss
        // measures from the same show.
        this.pageInfo.loadingShowTimestamp = System.currentTimeMillis();
        Logger.e(logTag, "ug_sdk_luckycat_page_loading_show" + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportLoadingShow(buildPageParams(this.pageInfo));
    }

    public final void onLoadingDismiss(String dismissReason) {
        // If onLoadingShow never stored a time, the duration equals the raw clock value. The
        // dismiss event still sends it, but the positive-timestamp check below keeps it out of the
        // loading-duration report.
        long duration = System.currentTimeMillis() - this.pageInfo.loadingShowTimestamp;
        Logger.e(logTag, "ug_sdk_luckycat_page_loading_dismiss" + ";dimiss_reason:" + dismissReason + ";duration:" + duration + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportLoadingDismiss(duration, dismissReason, buildPageParams(this.pageInfo));

        if (this.pageInfo.loadingShowTimestamp > 0) {
            reportLoadingDuration(duration, dismissReason);
        }
    }

    private void reportLoadingDuration(long duration, String dismissReason) {
        Logger.e(logTag, "ug_sdk_luckycat_page_loading_duration_;dimiss_reason:" + dismissReason + ";duration:" + duration + ";common_params:" + buildPageParams(this.pageInfo));
        PageEventReporter.reportLoadingDuration(duration, dismissReason, buildPageParams(this.pageInfo));
    }

    /**
     * Attaches the common snapshot to a web-side event; the webView argument is not read.
     */
    public final void reportWebEvent(WebView webView, String key, String param, String result) {
        JSONObject commonParams = buildPageParams(this.pageInfo);
        PageEventReporter.reportWebEvent(key, param, result, commonParams);
    }

    /**
     * Records the template stage relative to startLoadUrlTimestamp. A repeat returns early and
     * keeps the stored time. A missing URL time still stores the template time but leaves
     * loadTemplateDuration at -1. Example: URL at 1050 and template at 1300 give 250.
     */
    public final void onLoadTemplateSuccess() {
        if (this.pageInfo != null) {
            PageInfo info = this.pageInfo;
            Logger.d("PageInfo", "onLoadResourceSuccess");
            if (info.loadTemplateSuccessTimestamp != -1L) {
                Logger.d("PageInfo", "mLoadTemplateSuccessTimestamp != -1");
                info.hasTimingError = true;
                return;
            }
            info.loadTemplateSuccessTimestamp = System.currentTimeMillis();
            if (info.startLoadUrlTimestamp == -1L) {
                Logger.d("PageInfo", "mStartLoadUrlTimestamp == -1");
                info.hasTimingError = true;
                return;
            }
            info.loadTemplateDuration = info.loadTemplateSuccessTimestamp - info.startLoadUrlTimestamp;
        }
    }

    /**
     * Needs both the URL time and the template time for its two durations. Each missing
     * prerequisite flags hasTimingError and stops there, so with no template time
     * loadResourceDuration is set but templateToResourceDuration is not. Example: URL 1050,
     * template 1300 and resource 1600 give 550 and 300.
     */
    public final void onLoadResourceSuccess() {
        if (this.pageInfo != null) {
            PageInfo info = this.pageInfo;
            Logger.d("PageInfo", "onLoadResourceSuccess");
            if (info.loadResourceSuccessTimestamp != -1L) {
                Logger.d("PageInfo", "mLoadResourceSuccessTimestamp != -1");
                info.hasTimingError = true;
                return;
            }
            // Stored before the prerequisite checks, so finishPageLoad can still compute the
            // resource-to-end gap even when the earlier stages were missed.
            info.loadResourceSuccessTimestamp = System.currentTimeMillis();
            if (info.startLoadUrlTimestamp == -1L) {
                Logger.d("PageInfo", "mStartLoadUrlTimestamp == -1");
                info.hasTimingError = true;
                return;
            }
            info.loadResourceDuration = info.loadResourceSuccessTimestamp - info.startLoadUrlTimestamp;
            if (info.loadTemplateSuccessTimestamp == -1L) {
                Logger.d("PageInfo", "mLoadTemplateSuccessTimestamp == -1");
                info.hasTimingError = true;
                return;
            }
            info.templateToResourceDuration = info.loadResourceSuccessTimestamp - info.loadTemplateSuccessTimestamp;
        }
    }

    /**
     * startPageLoad does not clear this flag, so once set it stays true for later loads on the
     * same record.
     */
    public final void markHtmlCached() {
        if (this.pageInfo != null) {
            this.pageInfo.isHtmlCached = true;
        }
    }

    public final JSONObject getPageInfoJson() {
        return buildPageParams(this.pageInfo);
    }

    /**
     * Builds a new object on each call, and callers copy it again before adding keys. A null
     * record yields an empty object. A failure while filling stops at the failing key and returns
     * the keys put so far.
     */
    public static JSONObject buildPageParams(PageInfo pageInfo) {
        if (pageInfo == null) {
            return new JSONObject();
        }
        JSONObject commonParams = new JSONObject();
        try {
            // Any container type other than H5 and PRE_RENDER, including null, is sent as
            // "unknow".
            String containerTypeString = "unknow";
            if (pageInfo.containerType == ContainerType.H5) {
                containerTypeString = "h5";
            } else if (pageInfo.containerType == ContainerType.PRE_RENDER) {
                containerTypeString = "pre_render";
            }

            commonParams.put("container_type", containerTypeString);
            commonParams.put("container_status", "normal");
            commonParams.put("page_visible", pageInfo.isVisible ? 1 : 0);
            commonParams.put("page_out", pageInfo.isPageOut ? 1 : 0);
            commonParams.put("page_load_type", pageInfo.pageLoadType);
            // The reason key is left out when no load reason has been set.
            if (pageInfo.loadReason != null) {
                commonParams.put("reason", pageInfo.loadReason.reason);
            }

            if (StringUtils.isNotEmpty(pageInfo.url)) {
                // A URL that URL does not accept, such as a custom scheme, leaves out host and path.
                try {
                    // getPath excludes the query string, so the query appears only in the url
                    // field.
                    URL url = new URL(pageInfo.url);
                    commonParams.put("host", url.getHost());
                    commonParams.put("path", url.getPath());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            commonParams.put("loading_status", pageInfo.isLoading ? 1 : 0);
            commonParams.put("is_first_create", pageInfo.isFirstCreate ? 1 : 0);
            // is_precreate reflects the global precreate setting; is_current_precreate reflects
            // whether this page's own WebView was precreated.
            commonParams.put("is_precreate", PrecreateType.PRECREATE.isEnabled() ? 1 : 0);
            commonParams.put("is_current_precreate", pageInfo.isCurrentPrecreate ? 1 : 0);
            commonParams.put("is_ttwebview_enable", ConfigManager.getInstance().isTTWebViewEnable() ? 1 : 0);
            commonParams.put("is_tab", pageInfo.isTab ? 1 : 0);
            commonParams.put("webview_start_timestamp", pageInfo.webViewCreateStartTimestamp);
            commonParams.put("webview_load_timestamp", pageInfo.webViewLoadTimestamp);
            commonParams.put("html_cache", pageInfo.isHtmlCached ? 1 : 0);
            commonParams.put("url", pageInfo.url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return commonParams;
    }

    /**
     * The snapshot's keys are copied in after the fields parsed from webViewUrl. Where the
     * snapshot has url, path or host, its values replace those parsed here. Nothing is sent before
     * onWebViewCreated has stored a WebView, or when webViewUrl is empty.
     */
    public final void reportPageVisible(String webViewUrl, int checkType, int result) {
        String path;
        String host;
        if (this.webView != null && !TextUtils.isEmpty(webViewUrl)) {
            Uri uri = Uri.parse(webViewUrl);
            path = uri.getPath();
            host = uri.getHost();
            JSONObject common_params = buildPageParams(this.pageInfo);
            JSONObject extra_params = null;
            try {
                extra_params = new JSONObject();
                extra_params.put("url", webViewUrl);
                extra_params.put("path", path);
                extra_params.put("host", host);
                extra_params.put("check_type", checkType);
                extra_params.put("visiblity_status", result);
                if (common_params != null) {
                    Iterator<String> keys = common_params.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        extra_params.put(key, common_params.get(key));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            PageEventReporter.reportEvent("ug_sdk_luckycat_page_visible", extra_params);
            Log.i("visible_log", "ug_sdk_luckycat_page_visible " + result);
        }
    }

    /**
     * Follows the same merge rule as reportPageVisible, but carries the from and to visibility
     * states instead of the check type and result.
     */
    public final void reportPageVisibilityChange(String webViewUrl, int visibilityFrom, int visibilityTo) {
        String path;
        String host;
        if (this.webView != null && !TextUtils.isEmpty(webViewUrl)) {
            Uri uri = Uri.parse(webViewUrl);
            path = uri.getPath();
            host = uri.getHost();
            JSONObject common_params = buildPageParams(this.pageInfo);
            JSONObject extra_params = null;
            try {
                extra_params = new JSONObject();
                extra_params.put("url", webViewUrl);
                extra_params.put("path", path);
                extra_params.put("host", host);
                extra_params.put("visibility_from", visibilityFrom);
                extra_params.put("visibility_to", visibilityTo);
                if (common_params != null) {
                    Iterator<String> keys = common_params.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        extra_params.put(key, common_params.get(key));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            PageEventReporter.reportEvent("page_visibility_change", extra_params);
            Log.i("visible_log", "page_visibility_change" + visibilityFrom + " " + visibilityTo);
        }
    }

}
