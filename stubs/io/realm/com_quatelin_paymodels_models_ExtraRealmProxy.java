// Stand-in for Realm's generated database-backed subclass of the Extra model. It is only named in
// the model's @Parcel(implementations = ...) list; with no database here nothing creates one, so it
// is abstract and adds nothing to the model.
package io.realm;

import com.quatelin.paymodels.models.Extra;

import io.realm.internal.RealmObjectProxy;

public abstract class com_quatelin_paymodels_models_ExtraRealmProxy extends Extra implements RealmObjectProxy {
}
