// Stand-in for Realm's io.realm.RealmModel: the marker type of every model class. Here the models
// are plain objects; no database is opened.
package io.realm;

public interface RealmModel {
}
