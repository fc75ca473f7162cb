/*
 * Describes an HTTP request as a Realm object: method, endpoint, optional body, query pairs and
 * whether to authenticate. It can also be sent as a P2pModel with data type "DATA_TYPE_REST_CALL".
 * The builder methods return this so calls can be chained after construction, and
 * getQueryMapAsHashMap flattens the stored pairs into a plain map.
 */
package com.quatelin.paymodels.models;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class RestCall extends RealmObject implements P2pModel {
    public static final String DATA_TYPE_REST_CALL = "DATA_TYPE_REST_CALL";

    public static final String REST_METHOD_GET = "GET";

    public static final String REST_METHOD_POST = "POST";

    public static final String REST_METHOD_PUT = "PUT";

    public static final String REST_METHOD_DELETE = "DELETE";

    public static final String REST_METHOD_PATCH = "PATCH";

    private String method;

    private String endpoint;

    private String body;

    /**
     * Starts empty rather than null, so addQuery and getQueryMapAsHashMap work on a new RestCall.
     */
    private RealmList<RestQuery> queryMap = new RealmList<>();

    private boolean shouldAuth = false;

    public RestCall() {
    }

    public RestCall(@RestMethod String method, String endpoint) {
        this.method = method;
        this.endpoint = endpoint;
    }

    public RestCall addQuery(RestQuery query) {
        getQueryMap().add(query);
        return this;
    }

    public RestCall setBody(String body) {
        this.body = body;
        return this;
    }

    public RestCall setShouldAuth(boolean shouldAuth) {
        this.shouldAuth = shouldAuth;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBody() {
        return body;
    }

    public RealmList<RestQuery> getQueryMap() {
        return queryMap;
    }

    public HashMap<String, String> getQueryMapAsHashMap() {
        HashMap<String, String> query = new HashMap<>();

        // Pairs with the same key overwrite one another, so the last in list order wins; for
        // example, (page, 1) then (page, 2) give page=2.
        for (RestQuery i : queryMap) {
            query.put(i.getKey(), i.getValue());
        }

        return query;
    }

    public boolean shouldAuth() {
        return shouldAuth;
    }

    @Override
    public String getDataType() {
        return DATA_TYPE_REST_CALL;
    }

    /**
     * SOURCE retention means the marker is dropped at compile time and does not check the method
     * string at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RestMethod {
    }

}
