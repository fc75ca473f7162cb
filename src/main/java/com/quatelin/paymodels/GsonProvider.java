package com.quatelin.paymodels;

import com.google.gson.Gson;

/**
 * One shared Gson for every model sent to or read from the payment app. Field names come from the
 * models' @SerializedName annotations.
 */
public final class GsonProvider {

    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
