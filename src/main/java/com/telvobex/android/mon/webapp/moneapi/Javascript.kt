/*
 * Holds the fixed names the native side uses to reach the web page: the handler names it calls
 * over the bridge, grouped by area, plus file and module identifiers. The strings must match what
 * the page registers, since the bridge addresses each call by these names.
 */
package com.telvobex.android.mon.webapp.moneapi

object Javascript {
    object Handler {

        object Global {

            /**
             * Called with a map of module name to script once every module is set up; see
             * MONEAPIAbstract.
             */
            const val initializationComplete = "MONEAPI_initializationComplete"
            /**
             * Called only after the page reports it is ready and notifications should be asked for
             * on start.
             */
            const val autosubscribeRefresher = "MONEAPI_autosubscribe_refresher"

        }

        object Platform {

            const val onSubscribePush = "Platform_onSubscribePush"
        }

        object Lifecycle {

            const val onApplicationModeChanged = "Lifecycle_onApplicationModeChanged"
            const val onActionNotification = "Lifecycle_onActionNotification"
        }

        object HandsFreePlayer {

            const val onSoundProgress = "HandsFreePlayer_onSoundProgress"
            const val onSoundFinished = "HandsFreePlayer_onSoundFinished"
            const val onPlayNext = "HandsFreePlayer_onPlayNext"
            const val onContinue = "HandsFreePlayer_onContinue"
            const val onPlayPrevious = "HandsFreePlayer_onPlayPrevious"
            const val onPause = "HandsFreePlayer_onPause"
        }
    }

    object File {

        const val platform = "MoneApiPlatform"

        const val lifecycle = "MoneApiLifecycle"

        const val handsFreePlayer = "MoneApiHandsFreePlayer"

        const val register = "MoneApiRegister"
    }

    object Module {

        const val platform = "com.telvobex.mon-e.api.platform#v1"

        const val lifecycle = "com.telvobex.mon-e.api.lifecycle#v1"

        const val handsFreePlayer = "com.telvobex.mon-e.api.handsfreeplayer#v1"

        const val register = "com.telvobex.mon-e.api.register#v1"
    }

}
