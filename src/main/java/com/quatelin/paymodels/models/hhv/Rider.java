package com.quatelin.paymodels.models.hhv;

import io.realm.RealmObject;

/**
 * Rider record of the payment app's store. It is listed in the store's module; this app reads and
 * writes none of its fields.
 */
public class Rider extends RealmObject {

    public Rider() {
    }
}
