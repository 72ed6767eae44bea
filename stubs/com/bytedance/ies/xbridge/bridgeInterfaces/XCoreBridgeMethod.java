// Stand-in for the bridge framework's base method: keeps the provider factory that the page
// hands in and builds the result maps (code 1 on success, the given code on failure).
package com.bytedance.ies.xbridge.bridgeInterfaces;

import com.bytedance.ies.xbridge.XBridgeMethod;
import com.bytedance.ies.xbridge.XContextProviderFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class XCoreBridgeMethod implements XBridgeMethod {
    private XContextProviderFactory contextProviderFactory;

    public XContextProviderFactory getContextProviderFactory() {
        return contextProviderFactory;
    }

    public void setProviderFactory(XContextProviderFactory factory) {
        contextProviderFactory = factory;
    }

    @Override
    public Access getAccess() {
        return Access.PRIVATE;
    }

    public void onSuccess(Callback callback, Map<String, Object> data) {
        onSuccess(callback, data, "");
    }

    public void onSuccess(Callback callback, Map<String, Object> data, String msg) {
        callback.invoke(result(1, msg, data));
    }

    public void onFailure(Callback callback, int code, String msg) {
        onFailure(callback, code, msg, new HashMap<>());
    }

    public void onFailure(Callback callback, int code, String msg, Map<String, Object> data) {
        callback.invoke(result(code, msg, data));
    }

    private static Map<String, Object> result(int code, String msg, Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
