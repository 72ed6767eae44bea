/*
 * Handles a bridge call from a web page that shows or removes a natively rendered view identified
 * by a view id. handle first runs validateParams, which converts the incoming map to a
 * RenderObject through a Gson round trip and stores it in the renderObject field, and handle then
 * reads that field, so validation must run first. A RenderResultListener turns a later status into
 * a success or failure callback carrying view_id, action and status. For "show" it builds an ad
 * request sized from the view bounds and hands the load result to
 * NativeRenderManager.AdLoadListener; for "destroy" it delegates to the render manager.
 */
package com.torveria.game

import android.text.TextUtils
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.ug.sdk.luckycat.impl.browser.RenderObject
import com.google.gson.Gson
import java.util.HashMap
import java.util.UUID

class NativeViewMethod: XCoreBridgeMethod() {
    private val TAG = "NativeRenderingMethod"


    private val gson: Gson = Gson()
    /**
     * Set by validateParams on every call and read by handle right after, so an instance holds
     * only the most recent request's parameters.
     */
    private var renderObject: RenderObject? = null

    override fun getName(): String {
        return "luckycatNativeView"
    }

    override fun handle(
        params: XReadableMap,
        callback: XBridgeMethod.Callback,
        type: XBridgePlatformType
    ) {
        if (!validateParams(params)) {
            onFailure(
                callback,
                0,
                "Absent necessary data."
            )
            return
        }

        // The render manager comes from the host's context provider; if the factory or the
        // instance is missing, the call fails before any view work.
        val renderManager = getContextProviderFactory()?.provideInstance(NativeRenderManager::class.java)

        if (renderManager == null) {
            onFailure(
                callback,
                0,
                "page not provided in host"
            )
            return
        }

        // Non-null here because validateParams returns true only after checking renderObject for
        // null.
        val current = renderObject!!

        // Each listener is bound to this call's callback, so results reported later by the loader
        // or by destroyView answer the right page request.
        val listener = object : RenderObject.RenderResultListener {
            override fun result(viewId: String, action: String, status: Int) {
                // status 1 means the view was rendered
                if (status == 1) {
                    onSuccess(
                        callback,
                        buildResult(viewId, action, status)
                    )
                } else {
                    onFailure(
                        callback,
                        0,
                        "Render view failed.",
                        buildResult(viewId, action, status)
                    )
                }
            }
        }

        val viewId = current.view_id
        val action = current.action

        // Without a host activity nothing is rendered or destroyed, and the call fails
        val host = renderManager.pageHost ?: return onFailure(callback, 0, "host not provided")
        val activity = host.hostActivity ?: return onFailure(callback, 0, "host not provided")

        // An action other than show or destroy passes validation but matches no branch, so handle
        // returns without calling the callback.
        when (action) {
            "show" -> {
                if (renderManager.renderedViews.containsKey(viewId)) {
                    // status 4: a view with this id is already shown
                    listener.result(viewId, action, 4)
                    return
                }
                val loader = ExpressAdLoader(activity)
                // Positional destructuring binds the first four components of bounds to these
                // names; width was checked to be positive in validateParams.
                val (height, width, x, y) = current.bounds

                val corners = current.corners
                // For show, validateParams already required ad_rit to be non-empty, so the
                // assertion holds in this branch.
                val rit = current.ad_rit!!
                val key = ExpressAdLoader.AdKey(rit, width, height)

                val adListener = NativeRenderManager.AdLoadListener(
                    renderManager, width, x, y, corners,
                    viewId, listener, action
                )
                renderManager.loading = false
                // One ad per request, with user data holding a fresh random request id and the
                // media device id; the accepted width is the key width in dp minus 10, so if
                // pxToDp turns 1080 into 360 the width is 350, with height 0F.
                val slot = AdSlot.Builder()
                    .setCodeId(key.codeId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    .setUserData(ExpressAdLoader.toJsonArray(
                        HashMap<String, Any?>().apply {
                        this["jf_req_id"] = UUID.randomUUID().toString()
                        this["media_did"] = ConfigManager.getInstance().getMediaDeviceId()
                    }))
                    .setExpressViewAcceptedSize(DimenUtils.pxToDp(key.width) - 10, 0F)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .build()


                // Loading is asynchronous, so the page's result arrives later through adListener
                // and listener, not from handle itself.
                loader.adNative.loadNativeExpressAd(slot, ExpressAdLoadListener(loader, adListener))

            }
            "destroy" -> renderManager.destroyView(viewId, action, listener)
        }
    }

    /**
     * Nests the three values under a "data" key, for example {"data": {"view_id": "v1", "action":
     * "show", "status": 1}}.
     */
    private fun buildResult(viewId: String, action: String, status: Int): Map<String, Any> {
        return mutableMapOf<String, Any>(
            "data" to mutableMapOf<String, Any>("view_id" to viewId, "action" to action, "status" to status)
        )
    }

    private fun validateParams(map: XReadableMap): Boolean {
        // Round-trips the bridge map through JSON so Gson can fill RenderObject's fields by their
        // JSON names.
        renderObject = gson.fromJson(gson.toJson(map.toMap()), RenderObject::class.java)

        if (renderObject == null) {
            Logger.error(TAG,"Render object is null.")
            return false
        }

        val action = renderObject!!.action
        val viewId = renderObject!!.view_id

        // Every action needs both a non-empty action and a non-empty view id.
        if (EmptyCheck.isEmpty(action) || EmptyCheck.isEmpty(viewId)) {
            Logger.error(TAG,"Render action or view id is null.")
            return false
        }

        // Only show also needs ad_rit and a positive width; destroy needs just the action and the
        // view id.
        if (action == "show") {
            if (EmptyCheck.isEmpty(
                    renderObject!!.ad_rit
                ) || renderObject!!.bounds.width <= 0f
            ) {
                Logger.error(TAG,"Render rit or bounds is null.")
                return false
            }
        }

        return true
    }

    /**
     * Wraps TextUtils.isEmpty, which is true for both null and zero-length strings.
     */
    private object EmptyCheck {
        val isEmpty: (str: String?) -> Boolean
            get() = { str -> TextUtils.isEmpty(str)}
    }
}
