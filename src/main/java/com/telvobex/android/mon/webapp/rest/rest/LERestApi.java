package com.telvobex.android.mon.webapp.rest.rest;

import com.telvobex.android.mon.webapp.rest.entity.Library;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * There is no fixed path; the searchUrl argument gives the request address.
 */
public interface LERestApi {
    @GET
    Call<List<Library>> getLibraries(@Url String searchUrl);
}
