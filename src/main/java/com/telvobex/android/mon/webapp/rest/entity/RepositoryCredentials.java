/*
 * Carries the credentials that Gson reads from or writes to JSON, with nine string fields under
 * their own keys. CelaApi.getCredentials returns it as its response body. Setters only store and
 * getters only return, so no value is checked, trimmed or converted here.
 */
package com.telvobex.android.mon.webapp.rest.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RepositoryCredentials {
    @Expose @SerializedName("userId") private String userId;
    @Expose @SerializedName("ticket") private String ticket;
    @Expose @SerializedName("ticketTs") private String ticketTs;
    @Expose @SerializedName("asLogin") private String asLogin;
    @Expose @SerializedName("asAppName") private String asAppName;
    @Expose @SerializedName("resourceUrl") private String resourceUrl;
    @Expose @SerializedName("lastUpdated") private String lastUpdated;
    /**
     * resources and products arrive as single strings, not lists, so any structure inside them is
     * left for callers to parse.
     */
    @Expose @SerializedName("resources") private String resources;
    @Expose @SerializedName("products") private String products;


    /**
     * Prints all nine fields in declaration order inside single quotes. A null field shows as the
     * word null, so an empty userId prints userId='' but a missing one prints userId='null'.
     */
    @Override
    public String toString() {
        return "RepositoryCredentials{" +
                "userId='" + userId + '\'' +
                ", ticket='" + ticket + '\'' +
                ", ticketTs='" + ticketTs + '\'' +
                ", asLogin='" + asLogin + '\'' +
                ", asAppName='" + asAppName + '\'' +
                ", resourceUrl='" + resourceUrl + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", resources='" + resources + '\'' +
                ", products='" + products + '\'' +
                '}';
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicketTs() {
        return ticketTs;
    }

    public void setTicketTs(String ticketTs) {
        this.ticketTs = ticketTs;
    }

    public String getAsLogin() {
        return asLogin;
    }

    public void setAsLogin(String asLogin) {
        this.asLogin = asLogin;
    }

    public String getAsAppName() {
        return asAppName;
    }

    public void setAsAppName(String asAppName) {
        this.asAppName = asAppName;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }


}
