/*
 * Holds JavaScript for a message bridge between a WebView page and native code, plus a loader for
 * script assets. Once evaluated in the page, the bridge script installs
 * window.WebViewJavascriptBridge and sends page calls out as JSON strings through
 * AndroidBridge.handleMessage. Native messages come back through the dispatchMessage template,
 * which calls _handleMessageFromObjC with the JSON. Replies are matched to their requests by
 * callbackId and responseId pairs held in responseCallbacks inside the script.
 */
package com.telvobex.android.mon.webapp.bridge

import com.telvobex.android.mon.webapp.BaseApplication

object JSCode {
    /**
     * The script returns at once if the bridge already exists, so a second injection keeps the
     * first handlers. It sets window.onerror only when the page has none. Each outgoing call that
     * has a response callback gets an id such as 'cb_1_' plus the current time in milliseconds. An
     * incoming responseId runs its stored callback once and then deletes it, and an unknown
     * responseId is ignored. An incoming callbackId gives the handler a function that sends back
     * handlerName, responseId and responseData. Dispatch is deferred with setTimeout until the
     * "_disableJavascriptAlertBoxSafetyTimeout" handler makes it synchronous.
     */
    const val bridge = """
            ;(function() {
                if (window.WebViewJavascriptBridge) {
                    return;
                }

                if (!window.onerror) {
                    window.onerror = function(msg, url, line) {
                        console.log("WebViewJavascriptBridge: ERROR:" + msg + "@" + url + ":" + line);
                    }
                }
                window.WebViewJavascriptBridge = {
                    registerHandler: registerHandler,
                    callHandler: callHandler,
                    disableJavscriptAlertBoxSafetyTimeout: disableJavscriptAlertBoxSafetyTimeout,
                    _handleMessageFromObjC: _handleMessageFromObjC
                };

                var messageHandlers = {};

                var responseCallbacks = {};
                var uniqueId = 1;
                var dispatchMessagesWithTimeoutSafety = true;

                function registerHandler(handlerName, handler) {
                    messageHandlers[handlerName] = handler;
                }

                function callHandler(handlerName, data, responseCallback) {
                    if (arguments.length == 2 && typeof data == 'function') {
                        responseCallback = data;
                        data = null;
                    }
                    _doSend({ handlerName:handlerName, data:data }, responseCallback);
                }
                function disableJavscriptAlertBoxSafetyTimeout() {
                    dispatchMessagesWithTimeoutSafety = false;
                }

                function _doSend(message, responseCallback) {
                    if (responseCallback) {
                        var callbackId = 'cb_'+(uniqueId++)+'_'+new Date().getTime();
                        responseCallbacks[callbackId] = responseCallback;
                        message['callbackId'] = callbackId;
                    }
                    AndroidBridge.handleMessage(JSON.stringify(message));
                }

                function _dispatchMessageFromObjC(messageJSON) {
                    if (dispatchMessagesWithTimeoutSafety) {
                        setTimeout(_doDispatchMessageFromObjC);
                    } else {
                         _doDispatchMessageFromObjC();
                    }

                    function _doDispatchMessageFromObjC() {
                        var message = JSON.parse(messageJSON);
                        var messageHandler;
                        var responseCallback;

                        if (message.responseId) {
                            responseCallback = responseCallbacks[message.responseId];
                            if (!responseCallback) {
                                return;
                            }
                            responseCallback(message.responseData);
                            delete responseCallbacks[message.responseId];
                        } else {
                            if (message.callbackId) {
                                var callbackResponseId = message.callbackId;
                                responseCallback = function(responseData) {
                                    _doSend({ handlerName:message.handlerName, responseId:callbackResponseId, responseData:responseData });
                                };
                            }

                            var handler = messageHandlers[message.handlerName];
                            if (!handler) {
                                console.log("WebViewJavascriptBridge: WARNING: no handler for message from ObjC:", message);
                            } else {
                                handler(message.data, responseCallback);
                            }
                        }
                    }
                }

                function _handleMessageFromObjC(messageJSON) {
                    _dispatchMessageFromObjC(messageJSON);
                }

                registerHandler("_disableJavascriptAlertBoxSafetyTimeout", disableJavscriptAlertBoxSafetyTimeout);

                setTimeout(_callWVJBCallbacks, 0);
                function _callWVJBCallbacks() {
                    var callbacks = window.WVJBCallbacks;
                    delete window.WVJBCallbacks;
                    for (var i=0; i<callbacks.length; i++) {
                        callbacks[i](WebViewJavascriptBridge);
                    }
                }
            })();
        """

    /**
     * String.format puts the message JSON in place of %s, inside a double-quoted JavaScript string
     * literal. Any quotes or backslashes in that JSON must already be escaped for that literal, or
     * the call will not parse.
     */
    const val dispatchMessage = "WebViewJavascriptBridge._handleMessageFromObjC(\"%s\");"

    /**
     * Reads assets/js/<name>.js as a single string, so load("bridge") opens "js/bridge.js". use
     * closes the reader even on failure. An asset that does not exist makes AssetManager.open
     * throw an IOException to the caller.
     */
    fun load(name: String): String {
        return BaseApplication
                .context
                .assets
                .open("js/$name.js")
                .bufferedReader()
                .use { it.readText() }
    }
}
