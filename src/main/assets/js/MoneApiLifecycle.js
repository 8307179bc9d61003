;(function(bridge) {
    function call(handlerName) {
        return function(data, responseCallback) {
            bridge.callHandler(handlerName, data, responseCallback);
        };
    }
    var api = window.MoneApiLifecycle = {
        getApplicationMode: call("Lifecycle_getApplicationMode"),
        notifyUserIdle: call("Lifecycle_notifyUserIdle"),
        onApplicationModeChanged: function(mode) {},
        onActionNotification: function(action) {}
    };
    bridge.registerHandler("Lifecycle_onApplicationModeChanged", function(data) { api.onApplicationModeChanged(data); });
    bridge.registerHandler("Lifecycle_onActionNotification", function(data) { api.onActionNotification(data); });
})(window.WebViewJavascriptBridge);
