// Stand-in for the bridge framework's method type (the SDK that carries a web page's calls to
// native methods is not served by any registry).
package com.bytedance.ies.xbridge;

import java.util.Map;

public interface XBridgeMethod {
    String getName();

    Access getAccess();

    void handle(XReadableMap params, Callback callback, XBridgePlatformType type);

    /** Gets the result map of one call: code, msg and data. */
    interface Callback {
        void invoke(Map<String, Object> result);
    }

    enum Access {
        PRIVATE, PUBLIC
    }
}
