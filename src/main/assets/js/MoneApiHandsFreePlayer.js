;(function(bridge) {
    function call(handlerName) {
        return function(data, responseCallback) {
            bridge.callHandler(handlerName, data, responseCallback);
        };
    }
    var api = window.MoneApiHandsFreePlayer = {
        startMediaSession: call("HandsFreePlayer_startMediaSession"),
        stopMediaSession: call("HandsFreePlayer_stopMediaSession"),
        playSound: call("HandsFreePlayer_playSound"),
        trackProgress: call("HandsFreePlayer_trackProgress"),
        pause: call("HandsFreePlayer_pause"),
        continue: call("HandsFreePlayer_continue"),
        onSoundProgress: function(progress) {},
        onSoundFinished: function(sound) {},
        onPlayNext: function() {},
        onPlayPrevious: function() {},
        onPause: function() {},
        onContinue: function() {}
    };
    ["onSoundProgress", "onSoundFinished", "onPlayNext", "onPlayPrevious", "onPause", "onContinue"].forEach(function(event) {
        bridge.registerHandler("HandsFreePlayer_" + event, function(data) { api[event](data); });
    });
})(window.WebViewJavascriptBridge);
