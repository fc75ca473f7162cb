// Stand-in for Realm's io.realm.RealmObject: the superclass of the payment models. Here it adds no
// state and no database link, so every model stays a plain (unmanaged) object that Gson and Java
// serialisation build through the no-argument constructor.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public RealmObject() {
    }
}
