/*
 * Routes each persistence operation for a set of 24 Realm model classes to the static methods of
 * the matching proxy class. Each public method first works out the model class. It is either
 * passed in directly or read from the object, and a proxy instance is mapped back to its
 * superclass. The method then walks an equals chain over the same 24 classes in the same order and
 * delegates to that class's proxy. A class matching no branch ends in the exception returned by
 * getMissingProxyClassException. The only shared state is the immutable MODEL_CLASSES set built
 * once in the static initializer, so adding a model means adding it there and to every dispatch
 * chain below.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares a Realm module whose mediator overrides the RealmProxyMediator operations for schema
 * setup, object creation, copying, inserting and JSON import. The class has no instance fields, so
 * the result of every method depends only on its arguments and the static MODEL_CLASSES set, and
 * one instance can serve any number of calls.
 */
@io.realm.annotations.RealmModule
class PayModelsRealmModuleMediator extends RealmProxyMediator {

    /**
     * The complete set of model classes handled here, returned unchanged by getModelClasses. The
     * dispatch chains in the methods below must name exactly the same classes. A class listed here
     * but missing from one chain would reach that chain's final throw instead of being handled.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // An initial capacity of 24 gives the backing HashMap a 32-slot table with a resize
        // threshold of 24 at the default 0.75 load factor. The 24 additions below therefore fill
        // the set without a rehash; a 25th class would trigger one resize, which is harmless.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(24);
        // Because the set is hashed, this listing order does not fix the iteration order that
        // callers of getModelClasses see. Only membership matters here.
        modelClasses.add(com.quatelin.paymodels.models.hhv.Rider.class);
        modelClasses.add(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class);
        modelClasses.add(com.quatelin.paymodels.models.hhv.HhvTransaction.class);
        modelClasses.add(com.quatelin.paymodels.models.hhv.HhvPayment.class);
        modelClasses.add(com.quatelin.paymodels.models.hhv.HhvLog.class);
        // The classes come from three packages: hhv, the base models package and fixedroute. Only
        // the simple class name is used as the Realm name in getSimpleClassNameImpl, so the
        // package alone cannot tell two models apart.
        modelClasses.add(com.quatelin.paymodels.models.hhv.TripInfo.class);
        modelClasses.add(com.quatelin.paymodels.models.RestCall.class);
        modelClasses.add(com.quatelin.paymodels.models.RestQuery.class);
        modelClasses.add(com.quatelin.paymodels.models.LogMessage.class);
        modelClasses.add(com.quatelin.paymodels.models.Payment.class);
        modelClasses.add(com.quatelin.paymodels.models.Extra.class);
        modelClasses.add(com.quatelin.paymodels.models.ExtraSelection.class);
        modelClasses.add(com.quatelin.paymodels.models.Reason.class);
        modelClasses.add(com.quatelin.paymodels.models.Coupon.class);
        modelClasses.add(com.quatelin.paymodels.models.TripManifest.class);
        modelClasses.add(com.quatelin.paymodels.models.Driver.class);
        modelClasses.add(com.quatelin.paymodels.models.fixedroute.Price.class);
        modelClasses.add(com.quatelin.paymodels.models.fixedroute.FareTicker.class);
        modelClasses.add(com.quatelin.paymodels.models.fixedroute.LocationDTO.class);
        modelClasses.add(com.quatelin.paymodels.models.fixedroute.RouteDTO.class);
        modelClasses.add(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class);
        modelClasses.add(com.quatelin.paymodels.models.SmartCard.class);
        modelClasses.add(com.quatelin.paymodels.models.Customer.class);
        // Transaction and HhvTransaction, and likewise Payment and HhvPayment, are separate
        // classes with separate proxies. Each has its own branch in every chain, and a match on
        // one never routes to the other because the comparison is equals on the Class object.
        modelClasses.add(com.quatelin.paymodels.models.Transaction.class);
        // The mutable local set goes out of scope when the static block ends, so no reference
        // remains through which the contents could change. Callers of getModelClasses get an
        // UnsupportedOperationException if they try to add or remove.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map from each model class to the expected schema description reported by that
     * class's proxy. A new HashMap is created on every call, so a caller may modify the result
     * without affecting later calls, but each call asks all 24 proxies again.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Sized like the set above: 24 entries fit in a 32-slot table below the threshold of 24,
        // so filling the map never resizes it.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(24);
        // Each key is the model class itself, not its proxy class, which matches how the other
        // methods here resolve a proxy instance back to its superclass before dispatching.
        infoMap.put(com.quatelin.paymodels.models.hhv.Rider.class, io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class, io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.hhv.HhvTransaction.class, io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.hhv.HhvPayment.class, io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.hhv.HhvLog.class, io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.hhv.TripInfo.class, io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.RestCall.class, io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.RestQuery.class, io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.LogMessage.class, io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Payment.class, io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Extra.class, io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.ExtraSelection.class, io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Reason.class, io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Coupon.class, io.realm.com_quatelin_paymodels_models_CouponRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.TripManifest.class, io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Driver.class, io.realm.com_quatelin_paymodels_models_DriverRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.fixedroute.Price.class, io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.fixedroute.FareTicker.class, io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.fixedroute.LocationDTO.class, io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.fixedroute.RouteDTO.class, io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class, io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.SmartCard.class, io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Customer.class, io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.quatelin.paymodels.models.Transaction.class, io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.getExpectedObjectSchemaInfo());
        // The returned map holds exactly one entry per class in MODEL_CLASSES. Its iteration order
        // is the unspecified HashMap order, not the order of the puts above.
        return infoMap;
    }

    /**
     * Returns the column information for clazz, computed by that class's proxy from schemaInfo.
     * Only the exact model class matches a branch. A proxy subclass token would equal none of the
     * 24 classes, because the chain uses equals on Class objects rather than isAssignableFrom.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Runs before any comparison, so a class rejected by the base mediator's check never
        // reaches the chain below.
        checkClass(clazz);

        // Each branch hands the same schemaInfo to a different proxy. The proxy, not this method,
        // decides which table and columns it reads, so this method does no schema work of its own.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            return io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            return io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            return io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            return io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            return io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            return io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            return io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            return io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            return io.realm.com_quatelin_paymodels_models_CouponRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            return io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            return io.realm.com_quatelin_paymodels_models_DriverRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            return io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            return io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            return io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            return io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            return io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            return io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            return io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            return io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.createColumnInfo(schemaInfo);
        }
        // Reached only when clazz equals none of the 24 classes above.
        // getMissingProxyClassException builds the exception and this line throws it, so the
        // method never returns null.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Maps a model class to the plain name Realm uses for it. The package is dropped: for example
     * com.quatelin.paymodels.models.fixedroute.Price yields "Price". Each literal equals the
     * class's simple name, and the 24 names here are pairwise distinct.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Rejects an unaccepted class before the string lookups, so a caller cannot obtain a name
        // for a class outside this module.
        checkClass(clazz);

        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            return "Rider";
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            return "HhvPaymentResult";
        }
        // "HhvTransaction" and "Transaction" are different names, so the two transaction models
        // stay apart even though one name contains the other.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            return "HhvTransaction";
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            return "HhvPayment";
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            return "HhvLog";
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            return "TripInfo";
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            return "RestCall";
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            return "RestQuery";
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            return "LogMessage";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            return "Payment";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            return "Extra";
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            return "ExtraSelection";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            return "Reason";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            return "Coupon";
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            return "TripManifest";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            return "Driver";
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            return "Price";
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            return "FareTicker";
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            return "LocationDTO";
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            return "RouteDTO";
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            // "SmartcardTapDTO" and "SmartCard" below differ in letter case as well as length.
            // These strings must keep their exact spelling, because any change alters the name
            // reported for the class.
            return "SmartcardTapDTO";
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            return "SmartCard";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            return "Customer";
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            return "Transaction";
        }
        // Thrown when clazz matches none of the listed classes. The method never returns null or
        // an empty name.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Creates a new proxy object for clazz bound to the given Realm, row and column info. These
     * values are not passed to the proxy constructor. They are placed in the context object from
     * BaseRealm.objectContext just before construction and removed afterwards, so the constructor
     * call must happen between those two steps.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is fetched once and reused for both set and clear, so the same object that
        // was filled is the one emptied in the finally block.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm arrives typed as Object and is cast to BaseRealm here. A caller passing
            // anything else fails with a ClassCastException before any proxy is built, and the
            // finally block still clears the context.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Placed inside the try after the context is set, so a rejected class still leads to
            // the clear in the finally block and leaves no stale row or realm in the context.
            checkClass(clazz);

            // The comparison is against the model class, but the object built is its proxy.
            // clazz.cast succeeds because the proxy is a subtype of the model; for example a
            // Payment request returns a PaymentRealmProxy typed as Payment.
            if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
                // The proxy is built with a no-argument constructor. Anything it needs about the
                // row comes from the context set above, which is why the set must precede this
                // call.
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_RestCallRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_PaymentRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_ExtraRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_ReasonRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_CouponRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_DriverRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_CustomerRealmProxy());
            }
            if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
                return clazz.cast(new io.realm.com_quatelin_paymodels_models_TransactionRealmProxy());
            }
            // An unmatched class throws here. Because this statement is inside the try, the
            // finally block still clears the context before the exception leaves the method.
            throw getMissingProxyClassException(clazz);
        } finally {
            // Runs on every exit, normal or exceptional. The realm, row, column info and exclude
            // list set above therefore remain in the context only for the construction of this one
            // proxy and are not seen by a later call.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set rather than a copy, so repeated calls return the
     * identical instance. The contents cannot change after class initialization.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into realm, or updates an existing row when update is true, through the proxy of
     * obj's model class, and returns the managed result cast to E. No checkClass call is made
     * here. A class outside the chain goes straight to the final throw, and obj must be non-null
     * because getClass is called on it.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Each branch reads that class's column info from the Realm's current schema and downcasts
        // it to the proxy's own ColumnInfo subtype. The proxy's copyOrUpdate needs the concrete
        // type to reach the column keys of that class.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            com_quatelin_paymodels_models_hhv_RiderRealmProxy.RiderColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_RiderRealmProxy.RiderColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.Rider.class);
            // update, cache and flags are passed through unchanged. This method neither reads nor
            // clears the cache, so the caller owns it for the whole copy. clazz.cast checks at run
            // time that the proxy returned an instance of the model class.
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.Rider) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.HhvPaymentResultColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.HhvPaymentResultColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.HhvPaymentResult) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.HhvTransactionColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.HhvTransactionColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.HhvTransaction.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.HhvTransaction) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.HhvPaymentColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.HhvPaymentColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.HhvPayment.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.HhvPayment) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.HhvLogColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.HhvLogColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.HhvLog.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.HhvLog) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.TripInfoColumnInfo columnInfo = (com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.TripInfoColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.hhv.TripInfo.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.hhv.TripInfo) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            com_quatelin_paymodels_models_RestCallRealmProxy.RestCallColumnInfo columnInfo = (com_quatelin_paymodels_models_RestCallRealmProxy.RestCallColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.RestCall.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.RestCall) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            com_quatelin_paymodels_models_RestQueryRealmProxy.RestQueryColumnInfo columnInfo = (com_quatelin_paymodels_models_RestQueryRealmProxy.RestQueryColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.RestQuery.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.RestQuery) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            com_quatelin_paymodels_models_LogMessageRealmProxy.LogMessageColumnInfo columnInfo = (com_quatelin_paymodels_models_LogMessageRealmProxy.LogMessageColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.LogMessage.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.LogMessage) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            com_quatelin_paymodels_models_PaymentRealmProxy.PaymentColumnInfo columnInfo = (com_quatelin_paymodels_models_PaymentRealmProxy.PaymentColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Payment.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Payment) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            com_quatelin_paymodels_models_ExtraRealmProxy.ExtraColumnInfo columnInfo = (com_quatelin_paymodels_models_ExtraRealmProxy.ExtraColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Extra.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Extra) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            com_quatelin_paymodels_models_ExtraSelectionRealmProxy.ExtraSelectionColumnInfo columnInfo = (com_quatelin_paymodels_models_ExtraSelectionRealmProxy.ExtraSelectionColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.ExtraSelection.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.ExtraSelection) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            com_quatelin_paymodels_models_ReasonRealmProxy.ReasonColumnInfo columnInfo = (com_quatelin_paymodels_models_ReasonRealmProxy.ReasonColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Reason.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Reason) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            com_quatelin_paymodels_models_CouponRealmProxy.CouponColumnInfo columnInfo = (com_quatelin_paymodels_models_CouponRealmProxy.CouponColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Coupon.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CouponRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Coupon) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            com_quatelin_paymodels_models_TripManifestRealmProxy.TripManifestColumnInfo columnInfo = (com_quatelin_paymodels_models_TripManifestRealmProxy.TripManifestColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.TripManifest.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.TripManifest) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            com_quatelin_paymodels_models_DriverRealmProxy.DriverColumnInfo columnInfo = (com_quatelin_paymodels_models_DriverRealmProxy.DriverColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Driver.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_DriverRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Driver) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.PriceColumnInfo columnInfo = (com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.PriceColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.fixedroute.Price.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.fixedroute.Price) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.FareTickerColumnInfo columnInfo = (com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.FareTickerColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.fixedroute.FareTicker.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.fixedroute.FareTicker) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.LocationDTOColumnInfo columnInfo = (com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.LocationDTOColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.fixedroute.LocationDTO.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.fixedroute.LocationDTO) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.RouteDTOColumnInfo columnInfo = (com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.RouteDTOColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.fixedroute.RouteDTO.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.fixedroute.RouteDTO) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.SmartcardTapDTOColumnInfo columnInfo = (com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.SmartcardTapDTOColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            com_quatelin_paymodels_models_SmartCardRealmProxy.SmartCardColumnInfo columnInfo = (com_quatelin_paymodels_models_SmartCardRealmProxy.SmartCardColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.SmartCard.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.SmartCard) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            com_quatelin_paymodels_models_CustomerRealmProxy.CustomerColumnInfo columnInfo = (com_quatelin_paymodels_models_CustomerRealmProxy.CustomerColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Customer.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Customer) obj, update, cache, flags));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            com_quatelin_paymodels_models_TransactionRealmProxy.TransactionColumnInfo columnInfo = (com_quatelin_paymodels_models_TransactionRealmProxy.TransactionColumnInfo) realm.getSchema().getColumnInfo(com.quatelin.paymodels.models.Transaction.class);
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.copyOrUpdate(realm, columnInfo, (com.quatelin.paymodels.models.Transaction) obj, update, cache, flags));
        }
        // Reached when obj's resolved class matches none of the 24 models. This includes a proxy
        // whose superclass is not one of them.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Inserts one object through its model's proxy, recording results in the caller's cache. The
     * class is resolved from the object exactly as in copyOrUpdate, so managed and unmanaged
     * instances of the same model reach the same branch.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Unlike the Class-based methods, this chain is an if-else sequence with no return.
        // Exactly one proxy insert runs, or the final else throws, and nothing happens after the
        // chain.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            // The cache maps RealmModel to Long and is handed to the proxy untouched. Passing one
            // map into several calls lets the proxies see each other's recorded entries; passing a
            // new map each time does not.
            io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.Rider) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvPaymentResult) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvTransaction) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvPayment) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvLog) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.TripInfo) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insert(realm, (com.quatelin.paymodels.models.RestCall) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insert(realm, (com.quatelin.paymodels.models.RestQuery) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insert(realm, (com.quatelin.paymodels.models.LogMessage) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insert(realm, (com.quatelin.paymodels.models.Payment) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insert(realm, (com.quatelin.paymodels.models.Extra) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insert(realm, (com.quatelin.paymodels.models.ExtraSelection) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insert(realm, (com.quatelin.paymodels.models.Reason) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insert(realm, (com.quatelin.paymodels.models.Coupon) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insert(realm, (com.quatelin.paymodels.models.TripManifest) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insert(realm, (com.quatelin.paymodels.models.Driver) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.Price) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.FareTicker) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.LocationDTO) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.RouteDTO) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insert(realm, (com.quatelin.paymodels.models.SmartCard) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insert(realm, (com.quatelin.paymodels.models.Customer) object, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insert(realm, (com.quatelin.paymodels.models.Transaction) object, cache);
        } else {
            // Thrown when the object's resolved class is not one of the listed models. In that
            // case no insert has been attempted.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection, routing every element by the class of the first one. The first
     * element goes through the single-object proxy insert and the rest through the proxy's
     * iterator-based insert. The same iterator and cache are shared between the two calls. An
     * empty collection does nothing and throws nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves both phases. The first element is consumed here, so the
        // iterator-based insert below starts at the second element and the first is never inserted
        // twice.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The cache is sized from the collection because it is expected to hold about one entry
        // per element. It is created fresh for each call, so entries never carry over between
        // separate insert calls.
        Map<RealmModel,Long> cache = new HashMap<RealmModel,Long>(objects.size());
        // With no elements the method returns without inspecting a class, so even an unknown model
        // type passes silently when the collection is empty.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // The first element is inserted alone through the single-object overload, using the
            // same cache map that the remaining elements will share.
            if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.Rider) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvPaymentResult) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvTransaction) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvPayment) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.HhvLog) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insert(realm, (com.quatelin.paymodels.models.hhv.TripInfo) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
                io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insert(realm, (com.quatelin.paymodels.models.RestCall) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
                io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insert(realm, (com.quatelin.paymodels.models.RestQuery) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
                io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insert(realm, (com.quatelin.paymodels.models.LogMessage) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
                io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insert(realm, (com.quatelin.paymodels.models.Payment) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
                io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insert(realm, (com.quatelin.paymodels.models.Extra) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
                io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insert(realm, (com.quatelin.paymodels.models.ExtraSelection) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
                io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insert(realm, (com.quatelin.paymodels.models.Reason) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
                io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insert(realm, (com.quatelin.paymodels.models.Coupon) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
                io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insert(realm, (com.quatelin.paymodels.models.TripManifest) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
                io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insert(realm, (com.quatelin.paymodels.models.Driver) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.Price) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.FareTicker) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.LocationDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.RouteDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insert(realm, (com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
                io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insert(realm, (com.quatelin.paymodels.models.SmartCard) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
                io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insert(realm, (com.quatelin.paymodels.models.Customer) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
                io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insert(realm, (com.quatelin.paymodels.models.Transaction) object, cache);
            } else {
                // Thrown before any later element is read, so an unknown first class leaves the
                // rest of the collection untouched.
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection. For the three-Payment example, this check is
            // true and the remaining two objects go to the Payment proxy in one call.
            if (iterator.hasNext()) {
                // This second chain repeats the first with the same class order. It must list the
                // same classes, or a collection whose first element was accepted above could still
                // throw here.
                if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
                    // The proxy receives the live iterator rather than a list and reads the
                    // remaining elements from it, so the iterator must not be advanced here after
                    // this call.
                    io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
                    io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
                    io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
                    io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
                    io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
                    io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
                    io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
                    io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
                    io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
                    io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
                    io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
                    io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
                    io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
                    io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insert(realm, iterator, cache);
                } else {
                    // Reached only if the class matched in the first chain but not in this one;
                    // both chains list the same 24 classes.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Inserts obj, or overwrites the existing row for it, through its model's proxy. Class
     * resolution and dispatch follow the single-object insert exactly; only the proxy method
     * called differs.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Each branch calls insertOrUpdate on the proxy, never insert. Whether an existing row is
        // replaced is left entirely to that proxy method.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.Rider) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvPaymentResult) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvTransaction) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvPayment) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvLog) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.TripInfo) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.RestCall) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.RestQuery) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.LogMessage) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Payment) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Extra) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.ExtraSelection) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Reason) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Coupon) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.TripManifest) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Driver) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.Price) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.FareTicker) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.LocationDTO) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.RouteDTO) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.SmartCard) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Customer) obj, cache);
        } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Transaction) obj, cache);
        } else {
            // Thrown when obj's class is outside the listed models; nothing has been written at
            // that point.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, with the same two-phase shape as the collection insert:
     * the first element decides the class and is written alone, then the rest of the same iterator
     * is passed to the proxy with the shared cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A fresh cache per call, sized to the collection, shared by the first-element write and
        // the bulk write of the rest.
        Map<RealmModel,Long> cache = new HashMap<RealmModel,Long>(objects.size());
        // An empty collection skips everything, including the class check, and returns normally.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            // The first object is written through the single-object insertOrUpdate so that its
            // cache entry exists before the remaining elements are processed.
            if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.Rider) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvPaymentResult) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvTransaction) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvPayment) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.HhvLog) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
                io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.hhv.TripInfo) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
                io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.RestCall) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
                io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.RestQuery) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
                io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.LogMessage) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
                io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Payment) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
                io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Extra) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
                io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.ExtraSelection) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
                io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Reason) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
                io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Coupon) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
                io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.TripManifest) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
                io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Driver) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.Price) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.FareTicker) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.LocationDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.RouteDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
                io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
                io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.SmartCard) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
                io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Customer) object, cache);
            } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
                io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insertOrUpdate(realm, (com.quatelin.paymodels.models.Transaction) object, cache);
            } else {
                // Thrown when the first element's class is unknown, before the rest of the
                // collection is read.
                throw getMissingProxyClassException(clazz);
            }
            // False for a one-element collection. Otherwise the iterator already points past the
            // first element, so the proxy sees only the remaining objects.
            if (iterator.hasNext()) {
                // This chain must stay in step with the one above. The class was already accepted
                // there, so a missing entry here would fail only for collections with two or more
                // elements.
                if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
                    io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
                    io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
                    io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
                    io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
                    io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
                    io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
                    io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
                    io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
                    io.realm.com_quatelin_paymodels_models_CouponRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
                    io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
                    io.realm.com_quatelin_paymodels_models_DriverRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
                    io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
                    io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
                    io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
                    io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    // Reachable only if the two chains ever list different classes.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates a managed object of clazz from json, or updates an existing one when update is true,
     * by delegating the parsing to that class's proxy. JSONException from the proxy propagates
     * unchanged, and the result is cast back to the requested type.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class is checked before json is touched, so a rejected class fails even for input
        // that would parse.
        checkClass(clazz);

        // Dispatch here is on the requested Class token, not on anything in the JSON, so the
        // caller must name the model the object describes.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            // realm, json and update go to the proxy as they are. This method does not inspect or
            // change the JSON object.
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CouponRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_DriverRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        // Thrown when clazz is not one of the 24 models. Nothing has been read from json at that
        // point.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Creates a managed object of clazz by reading from an android.util.JsonReader through that
     * class's proxy. Unlike the JSONObject form there is no update flag, and IOException from the
     * reader propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // Runs before the reader is used, so a rejected class leaves the stream position
        // unchanged.
        checkClass(clazz);

        // The reader is shared state: the proxy advances it while parsing, so after a successful
        // return the stream position is past whatever the proxy consumed.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CouponRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_DriverRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.createUsingJsonStream(realm, reader));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.createUsingJsonStream(realm, reader));
        }
        // Thrown without touching the reader when no branch matches.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns an unmanaged copy of a managed object through its proxy, copying related objects
     * down to maxDepth. Unlike the other object-based methods, the class is always taken from
     * getSuperclass, so realmObject is expected to be a proxy instance.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // The chain uses the same class order as the other methods, comparing against the model
        // classes rather than the proxy classes.
        if (clazz.equals(com.quatelin.paymodels.models.hhv.Rider.class)) {
            // The copy starts at depth 0 and goes to maxDepth, both passed to the proxy. The
            // cache, keyed by the source objects, is passed through untouched, so objects already
            // recorded in it by the proxy can be found again during the same copy.
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_RiderRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.Rider) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPaymentResult.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentResultRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.HhvPaymentResult) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvTransaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvTransactionRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.HhvTransaction) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvPayment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvPaymentRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.HhvPayment) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.HhvLog.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_HhvLogRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.HhvLog) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.hhv.TripInfo.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_hhv_TripInfoRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.hhv.TripInfo) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestCall.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestCallRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.RestCall) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.RestQuery.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_RestQueryRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.RestQuery) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.LogMessage.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_LogMessageRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.LogMessage) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Payment.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_PaymentRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Payment) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Extra.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Extra) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.ExtraSelection.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ExtraSelectionRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.ExtraSelection) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Reason.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_ReasonRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Reason) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Coupon.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CouponRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Coupon) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.TripManifest.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TripManifestRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.TripManifest) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Driver.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_DriverRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Driver) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.Price.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_PriceRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.fixedroute.Price) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.FareTicker.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_FareTickerRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.fixedroute.FareTicker) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.LocationDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_LocationDTORealmProxy.createDetachedCopy((com.quatelin.paymodels.models.fixedroute.LocationDTO) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.RouteDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_RouteDTORealmProxy.createDetachedCopy((com.quatelin.paymodels.models.fixedroute.RouteDTO) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_fixedroute_SmartcardTapDTORealmProxy.createDetachedCopy((com.quatelin.paymodels.models.fixedroute.SmartcardTapDTO) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.SmartCard.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_SmartCardRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.SmartCard) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Customer.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_CustomerRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Customer) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.quatelin.paymodels.models.Transaction.class)) {
            return clazz.cast(io.realm.com_quatelin_paymodels_models_TransactionRealmProxy.createDetachedCopy((com.quatelin.paymodels.models.Transaction) realmObject, 0, maxDepth, cache));
        }
        // Reached when the superclass of realmObject's class is not one of the listed models, for
        // example when an unmanaged instance is passed.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Reports a constant true. The result does not depend on any argument or on MODEL_CLASSES.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }

}
