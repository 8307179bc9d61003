/*
 * Names of the native handlers the page calls through the bridge, grouped by area, with the area
 * as each name's prefix. Each must match the name the page uses, since calls are addressed by
 * these strings.
 */
package com.telvobex.android.mon.webapp.moneapi

object Native {
    object Handler {

        object Global {

            /**
             * Registered by MONEAPIAbstract; the page calls it to have modules built and their
             * scripts sent back.
             */
            const val initialize = "MONEAPI_initialize"
            /**
             * Registered by both screens' bridges; answering it may trigger the page's
             * autosubscribe refresher.
             */
            const val autosubscribeRefresherReady = "MONEAPI_autosubscribe_refresher_ready"
        }

        object Platform {

            const val openUrl = "Platform_openUrl"
            const val onLogout = "Platform_onLogout"

            const val shareSocial = "Platform_shareSocial"
            const val updateUserLocale = "Platform_updateUserLocale"
            const val getConnectionType = "Platform_getConnectionType"
            const val getOfflineFilesState = "Platform_getOfflineFilesState"
            const val setOfflineFilesState = "Platform_setOfflineFilesState"
            const val onPlayerOpened = "Platform_onPlayerOpened"
            const val getPreference = "Platform_getPreference"
            const val setPreference = "Platform_setPreference"
            const val subscribePush = "Platform_subscribePush"
            const val getPushSubscription = "Platform_getPushSubscription"
            const val unsubscribePush = "Platform_unsubscribePush"
            const val openStoreReview = "Platform_openStoreReview"

            const val saveFile = "Platform_saveFile"
        }

        /**
         * The register module is offered only by the registration screen's bridge.
         */
        object Register {

            const val onLibraryAccountCreated = "Register_onLibraryAccountCreated"
        }

        object Lifecycle {

            const val getApplicationMode = "Lifecycle_getApplicationMode"
            const val notifyUserIdle = "Lifecycle_notifyUserIdle"
        }

        object HandsFreePlayer {

            const val startMediaSession = "HandsFreePlayer_startMediaSession"
            const val playSound = "HandsFreePlayer_playSound"
            const val trackProgress = "HandsFreePlayer_trackProgress"
            const val stopMediaSession = "HandsFreePlayer_stopMediaSession"
            /**
             * The constant names differ from their strings, which end in continue and pause.
             */
            const val continuePlay = "HandsFreePlayer_continue"
            const val pausePlay = "HandsFreePlayer_pause"


        }
    }
}
