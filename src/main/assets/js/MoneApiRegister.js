;(function(bridge) {
    window.MoneApiRegister = {
        onLibraryAccountCreated: function(data, responseCallback) {
            bridge.callHandler("Register_onLibraryAccountCreated", data, responseCallback);
        }
    };
})(window.WebViewJavascriptBridge);
