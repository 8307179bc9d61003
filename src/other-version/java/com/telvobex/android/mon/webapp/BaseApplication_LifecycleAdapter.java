/*
 * Forwards app lifecycle events to BaseApplication: ON_START calls willEnterForeground, ON_STOP
 * calls didEnterBackground, ON_RESUME calls didBecomeActive and ON_PAUSE calls willResignActive.
 * Other events call nothing. When callMethods is invoked with onAny true, nothing runs either, so
 * only the pass for a specific event reaches the receiver. If a MethodCallsLogger is given, each
 * receiver method runs only when approveCall agrees.
 */
package com.telvobex.android.mon.webapp;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class BaseApplication_LifecycleAdapter implements GeneratedAdapter {
    final BaseApplication mReceiver;

    BaseApplication_LifecycleAdapter(BaseApplication receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // Without a logger every matching call goes straight through.
        boolean hasLogger = logger != null;
        if(!onAny) {
            if(event == Lifecycle.Event.ON_START) {
                if(!hasLogger || logger.approveCall("willEnterForeground", 1)) {
                    this.mReceiver.willEnterForeground();
                }

            } else if(event == Lifecycle.Event.ON_STOP) {
                if(!hasLogger || logger.approveCall("didEnterBackground", 1)) {
                    this.mReceiver.didEnterBackground();
                }

            } else if(event == Lifecycle.Event.ON_RESUME) {
                if(!hasLogger || logger.approveCall("didBecomeActive", 1)) {
                    this.mReceiver.didBecomeActive();
                }

            } else if(event == Lifecycle.Event.ON_PAUSE) {
                if(!hasLogger || logger.approveCall("willResignActive", 1)) {
                    this.mReceiver.willResignActive();
                }

            }
        }
    }
}
