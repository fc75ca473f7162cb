// Stand-in for Realm's io.realm.internal.RealmObjectProxy: the interface of the database-backed
// subclasses Realm generates. The models test for it in their constructors; plain instances are
// never proxies.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
