/*
 * Lazily created singleton that caches one ManifestTransaction per integer unit-of-work key in a
 * HashMap. The id/kind overload folds both values into one key, and the key overload looks it up,
 * creating and storing a transaction on a miss. Later calls with the same key return the same
 * object.
 */
package com.quatelin.mdcclient.lib.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ManifestTransaction per Manifest Unit-of-Work key,
 * creating it on first request.
 */

public class ManifestTransactionController {
    private static ManifestTransactionController m_Instance = null;

    private final Map<Integer,ManifestTransaction> m_MUWMap = new HashMap<Integer,ManifestTransaction>(20);


    private ManifestTransactionController()
    {
    }

    public static ManifestTransactionController getInstance()
    {
        if( m_Instance == null )
        {
            m_Instance = new ManifestTransactionController();
        }
        return( m_Instance );
    }

    public ManifestTransaction getMUWTransaction( int muwID, int muwKind)
    {
        // The key is id times ten plus kind; for example, id 42 and kind 3 give key 423.
        return( getMUWTransaction((muwID * 10) + muwKind) );
    }

    public ManifestTransaction getMUWTransaction( int muwKey )
    {
        // A miss builds the transaction with the key and stores it, so one object exists per key.
        ManifestTransaction trans = m_MUWMap.get(muwKey);
        if( trans == null )
        {
            trans = new ManifestTransaction( muwKey );
            m_MUWMap.put(muwKey, trans);
        }
        return( trans );
    }

    /**
     * An inner class, so each instance belongs to the enclosing controller.
     */
    public class ManifestTransaction
    {
        public ManifestTransaction( int muwID, int muwKind)
        {
            MUW_RecordManager.getInstance().getMUW(muwID, muwKind);
        }

        public ManifestTransaction( int muwKey )
        {
            MUW_RecordManager.getInstance().getMUW(muwKey);
        }
    }
}
