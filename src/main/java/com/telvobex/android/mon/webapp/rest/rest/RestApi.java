/*
 * Declares the Retrofit endpoints of the portal server, with paths relative to the base URL given
 * when the client is built. Each method returns an unexecuted Call, so the caller chooses between
 * synchronous and enqueued execution. The endpoints cover public and portal settings, the profile,
 * token retrieval by refresh JWT, session cookie, SSO ticket or JWT, password restore and reset,
 * logout, push unsubscription and session reporting.
 */
package com.telvobex.android.mon.webapp.rest.rest;

import com.telvobex.android.mon.webapp.rest.entity.UserProfile;
import com.telvobex.android.mon.webapp.rest.entity.UserToken;
import com.telvobex.android.mon.webapp.storage.entity.PortalSettings;
import com.telvobex.android.mon.webapp.storage.entity.Session;

import java.util.Collection;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RestApi {
    @GET("rest/public/settings/auth-settings")
    Call<Map<String, String>> getRecaptchaKey();

    @GET("game/rest/settings/portal-capabilities")
    Call<PortalSettings> getPortalSettings();

    @GET("game/rest/timestamp")
    Call<Void> getTimestamp();

    @GET("game/rest/ng/profile")
    Call<UserProfile> getUserProfile();

    /**
     * With encoded = true, Retrofit sends the value as given without URL-encoding it, so the
     * caller must pass a token that is already URL-safe or escaped.
     */
    @GET("rest/mobile/auth")
    Call<UserToken> getTokenRefresh(@Query(value = "jwt", encoded = true) String tokenRefresh);

    @GET("rest/mobile/auth")
    Call<UserToken> getToken();

    @GET("game/rest/mobile/auth")
    Call<UserToken> getTokenBySessionCookie();

    @GET("game/ssoTicketLogin")
    Call<Void> getTokenByTicket(@Query(value = "ticket", encoded = true) String ticket);

    @GET("game/ssoTicketLogin")
    Call<Void> getTokenByJWT(@Query(value = "jwt", encoded = true) String jwt);

    @FormUrlEncoded
    @POST("rest/public/restorePassword?ng=true")
    Call<Map<String, String>> restorePassword(@FieldMap Map<String, String> params);

    @POST("rest/public/ng/newPassword")
    Call<Map<String, String>> newPassword(@Body Map<String, String> params);

    @GET("game/rest/profile/logout")
    Call<Void> logout();

    @POST("game/rest/ng/sticke/subscriptions/pns/unregister")
    Call<Void> unsubscribePush(@Body Map<String, String> pushSubscription);

    @POST("game/rest/session-tracker/MOBILE")
    Call<Void> reportSessions(@Body Collection<Session> sessions);
}
