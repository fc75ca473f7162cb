package com.quatelin.paymodels.models.fixedroute;

import io.realm.RealmObject;

/**
 * Fare price record of the payment app's store. It is listed in the store's module; this app
 * reads and writes none of its fields.
 */
public class Price extends RealmObject {

    public Price() {
    }
}
