/*
 * Creates partner mediators by name. The CHOCOLATE partner name, matched case-insensitively, is
 * built directly. Any other name is looked up in a fixed table of mediator class names, loaded by
 * reflection and built through a constructor taking a Partner and a Context. Constructors are
 * cached by class name in a static map that lives for the process, so a class is resolved on its
 * first request and one that failed to resolve is not retried. Any failure along the way yields
 * null rather than an exception.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class MediationPartnerFactoryUtil {

    private static final String TAG = "MediationPartnerFactoryUtil";

    /**
     * Keys are lowercase partner names and are matched exactly, so a name such as "MoPub" finds no
     * entry.
     */
    private static Map<String, String> mediatorClassNames = new HashMap<>(20);
    /**
     * Keyed by fully qualified class name; an entry whose value is null records a class or
     * constructor that could not be found.
     */
    private static Map<String, Map.Entry<String, Constructor<?>>> constructorCache = new HashMap<>(20);

    static {
        mediatorClassNames.put("mopub", "com.elviza.android.ads.mopub.MoPubMediator");
        mediatorClassNames.put("vungle", "com.elviza.android.ads.vungle.VungleMediator");
        mediatorClassNames.put("google", "com.elviza.android.ads.google.GAMMediator");
        mediatorClassNames.put("googleadmob", "com.elviza.android.ads.admob.AdmobMediator");
        mediatorClassNames.put("facebook", "com.elviza.android.ads.facebook.FacebookMediator");
        mediatorClassNames.put("adcolony", "com.elviza.android.ads.adcolony.AdColonyMediator");
        mediatorClassNames.put("yahoo", "com.elviza.android.ads.yahoo.YahooMediator");
        mediatorClassNames.put("applovin", "com.elviza.android.ads.applovin.AppLovinMediator");
        mediatorClassNames.put("applovinmax", "com.elviza.android.ads.applovinmax.AppLovinMAXMediator");
        mediatorClassNames.put("unity", "com.elviza.android.ads.unityads.UnityAdsMediator");
        mediatorClassNames.put("tapjoy", "com.elviza.android.ads.tapjoy.TapjoyMediator");
        mediatorClassNames.put("criteo", "com.elviza.android.ads.criteo.CriteoMediator");
        mediatorClassNames.put("verizon", "com.elviza.android.ads.verizon.VerizonMediator");
        mediatorClassNames.put("smaato", "com.elviza.android.ads.smaato.SmaatoMediator");
        mediatorClassNames.put("nimbus", "com.elviza.android.ads.nimbus.NimbusMediator");
        mediatorClassNames.put("tam", "com.elviza.android.ads.tam.TAMMediator");
        mediatorClassNames.put("pangle", "com.elviza.android.ads.pangle.PangleMediator");
        mediatorClassNames.put("hyprmx", "com.elviza.android.ads.hyprmx.HyprMXMediator");
        mediatorClassNames.put("prebid", "com.elviza.android.ads.prebid.PrebidMediator");
    }

    private MediationPartnerFactoryUtil() {
    }


    /**
     * Returns a new mediator for the partner (a ChocolateMediator for the CHOCOLATE partner), or
     * null when the name is empty, unknown, or the class cannot be loaded or built. As a side
     * effect it sets the partner's mediator class name.
     */
    public static Mediator createMediator(Partner partner, Context context) {
        // ignore partners that don't have a valid partner name
        String partnerName = partner.getPartnerName();
        // A null or empty name ends the call before any lookup, leaving the partner's mediator
        // class name unchanged.
        if (TextUtils.isEmpty(partnerName)) {
            return null;
        }

        Mediator mediator = null;
        try {
            // dynamically load the partner's mediator
            if (!partnerName
                    .equalsIgnoreCase(LVDOConstants.PARTNER.CHOCOLATE.toString())) {

                // Unlike the check above, this lookup is case-sensitive, and an unknown name
                // returns null without logging.
                if (mediatorClassNames.containsKey(partner.getPartnerName())) {
                    // The stored class name is read back from the partner afterwards, both as the
                    // cache key and for the reflective load.
                    partner.setPartnerMediatorClassName(
                            "" + mediatorClassNames.get(partner.getPartnerName()));
                } else return null;

                Map.Entry<String, Constructor<?>> constructor = constructorCache
                        .get(partner.getPartnerMediatorClassName());

                // On a miss the constructor is resolved and cached even when it is null, so later
                // calls for a missing class skip reflection and end with a null result.
                if (constructor == null) {
                    Constructor<?> tempConstructor = getMediatorConstructor(partner
                            .getPartnerMediatorClassName());
                    constructor = createCacheEntry(
                            partner.getPartnerMediatorClassName(), tempConstructor);
                    constructorCache.put(constructor.getKey(), constructor);
                }

                if (constructor.getValue() != null) {
                    // Exceptions thrown by the constructor, and a ClassCastException if the class
                    // is not a Mediator, are caught below and logged, leaving mediator null.
                    mediator = (Mediator) constructor.getValue().newInstance(
                            partner, context);
                }
            } else {
                mediator = new ChocolateMediator(partner, context);
            }
        } catch (Throwable e) {
            // If we have an issue instantiating the mediator, then we
            // simply ignore the partner.
            ChocolateLogger.w(
                    TAG,
                    "getMediationPartner() failed to instantiate mediator.  Partner name: "
                            + partnerName + " error: " + e);
        }

        if (mediator != null) {
            ChocolateLogger.w(TAG, "Mediator Name : " + partner.getPartnerMediatorClassName() + " " + MediatorUtils.getPartnerName(mediator));
        }

        return mediator;
    }

    @SuppressLint("LongLogTag")
    private static Constructor<?> getMediatorConstructor(
            String partnerMediationClassName) {

        try {
            ChocolateLogger.v(TAG, "partnerMediationClassName in get constructor.."
                    + partnerMediationClassName);
            if (TextUtils.isEmpty(partnerMediationClassName)) {
                return null;
            }

            // Class.forName also initializes the class; getDeclaredConstructor finds a constructor
            // of exactly (Partner, Context) whatever its visibility, and setAccessible lets a
            // non-public one be invoked.
            Class<?> mediatorClass = Class.forName(partnerMediationClassName);
            Constructor<?> constructor = mediatorClass
                    .getDeclaredConstructor(Partner.class, Context.class);
            constructor.setAccessible(true);
            return constructor;

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "Exception : " + partnerMediationClassName + " not found : " + e);
            return null;
        }
    }

    private static Map.Entry<String, Constructor<?>> createCacheEntry(
            final String className, final Constructor<?> constructor) {
        // The entry is read-only in effect: setValue ignores its argument and returns null without
        // changing the stored constructor.
        return new Map.Entry<String, Constructor<?>>() {

            @Override
            public String getKey() {
                return className;
            }

            @Override
            public Constructor<?> getValue() {
                return constructor;
            }

            @Override
            public Constructor<?> setValue(Constructor<?> object) {
                return null;
            }
        };
    }
}
