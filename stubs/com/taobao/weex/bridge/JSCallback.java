// Stand-in for the host runtime's callback (Weex, not served here): the host hands it in and carries data back to JS.
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Delivers data once; the host then releases the callback. */
    void invoke(Object data);

    /** Delivers data and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
