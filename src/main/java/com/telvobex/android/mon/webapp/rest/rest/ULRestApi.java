/*
 * Fetches node lists from a server whose full address is passed on each call, adding the username
 * as a query parameter.
 */
package com.telvobex.android.mon.webapp.rest.rest;

import com.telvobex.android.mon.webapp.rest.entity.ULNodeListResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ULRestApi {
    @GET
    Call<List<ULNodeListResponse>> getNodes(@Url String serverUrl, @Query("username") String username);
}
