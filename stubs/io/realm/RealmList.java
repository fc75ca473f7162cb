// Stand-in for Realm's io.realm.RealmList: in its unmanaged form a plain in-memory list, which is
// the only form the project uses (built by Gson through the no-argument constructor).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
