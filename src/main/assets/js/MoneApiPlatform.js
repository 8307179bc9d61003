;(function(bridge) {
    function call(handlerName) {
        return function(data, responseCallback) {
            bridge.callHandler(handlerName, data, responseCallback);
        };
    }
    var api = window.MoneApiPlatform = {
        isAndroid: is_android_placeholder,
        openUrl: call("Platform_openUrl"),
        onLogout: call("Platform_onLogout"),
        shareSocial: call("Platform_shareSocial"),
        updateUserLocale: call("Platform_updateUserLocale"),
        getConnectionType: call("Platform_getConnectionType"),
        getOfflineFilesState: call("Platform_getOfflineFilesState"),
        setOfflineFilesState: call("Platform_setOfflineFilesState"),
        onPlayerOpened: call("Platform_onPlayerOpened"),
        getPreference: call("Platform_getPreference"),
        setPreference: call("Platform_setPreference"),
        subscribePush: call("Platform_subscribePush"),
        getPushSubscription: call("Platform_getPushSubscription"),
        unsubscribePush: call("Platform_unsubscribePush"),
        openStoreReview: call("Platform_openStoreReview"),
        saveFile: call("Platform_saveFile"),
        onSubscribePush: function(result) {}
    };
    bridge.registerHandler("Platform_onSubscribePush", function(data) { api.onSubscribePush(data); });
})(window.WebViewJavascriptBridge);
