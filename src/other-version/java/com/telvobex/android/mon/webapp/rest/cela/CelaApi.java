/*
 * Declares three Retrofit calls relative to a base URL set elsewhere. The first fetches the
 * repositories for an activation code, the second posts an activation with a device id, and the
 * third posts to obtain RepositoryCredentials. The nested classes are the request bodies for the
 * two POSTs and the response body for the GET.
 */
package com.telvobex.android.mon.webapp.rest.cela;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvobex.android.mon.webapp.rest.entity.Repository;
import com.telvobex.android.mon.webapp.rest.entity.RepositoryCredentials;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CelaApi {
    /**
     * Retrofit percent-encodes activationCode before placing it in the path, so a code containing
     * a slash stays one segment.
     */
    @GET("codes/resources/{activationCode}")
    Call<GetResourcesResult> getResources(@Path("activationCode") String activationCode);

    @POST("activations/")
    Call<Void> authorize(@Body AuthorizeData authorizeData);

    @POST("uauth/")
    Call<RepositoryCredentials> getCredentials(@Body GetCredentialsData getCredentialsData);



    /*
    Model classes
     */

    class AuthorizeData {
        String activationCode;
        String deviceId;

        public AuthorizeData(String activationCode, String deviceId) {
            this.activationCode = activationCode;
            this.deviceId = deviceId;
        }
    }

    class GetCredentialsData {
        String resourceUrl;
        String activationCode;
        String deviceId;

        public GetCredentialsData(String resourceUrl, String activationCode, String deviceId) {
            this.resourceUrl = resourceUrl;
            this.activationCode = activationCode;
            this.deviceId = deviceId;
        }
    }

    class GetResourcesResult {
        /**
         * The JSON key is resources while the Java field is repositories, so the field can be
         * renamed freely but the key must match the server.
         */
        @Expose
        @SerializedName(value = "resources")
        List<Repository> repositories;

        public List<Repository> getRepositories() {
            return repositories;
        }

        public void setRepositories(List<Repository> repositories) {
            this.repositories = repositories;
        }

        @Override
        public String toString() {
            return "GetResourcesResult{" +
                    "repositories=" + repositories +
                    '}';
        }
    }


}
