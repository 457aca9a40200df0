// Stand-in for the host runtime's engine (Weex, not served here): only the module base class that this plug-in extends.
package com.taobao.weex;

public class WXSDKEngine {

    /**
     * A module that the host creates per page: the host sets its instance, calls its @JSMethod
     * methods by name and destroys it with the page.
     */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
