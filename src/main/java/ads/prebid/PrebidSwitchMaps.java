/*
 * Builds two arrays in the static initializer, indexed by AdFormat and ResultCode ordinals, that
 * map each listed constant to a case number starting at 1 for switch statements; unlisted
 * constants keep 0.
 */
package ads.prebid;

import com.rennovia.core.request.AdFormat;

import org.prebid.mobile.ResultCode;

/**
 * Ordinal lookup tables used by switches over {@link AdFormat} and {@link ResultCode}.
 */
public abstract class PrebidSwitchMaps {

    public static final int[] $SwitchMap$com$rennovia$core$request$AdFormat;
    public static final int[] $SwitchMap$org$prebid$mobile$ResultCode;

    static {
        // Sized by values().length so every ordinal has a slot, e.g. Interstitial's slot holds 2.
        int[] formatMap = new int[AdFormat.values().length];
        try {
            // If the constant is missing at run time, NoSuchFieldError is swallowed, its slot
            // stays 0 and later entries still fill.
            formatMap[AdFormat.Banner.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            formatMap[AdFormat.Interstitial.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            formatMap[AdFormat.Rewarded.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            formatMap[AdFormat.Video.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            formatMap[AdFormat.Native.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$rennovia$core$request$AdFormat = formatMap;

        // Only SUCCESS (1) and NO_BIDS (2) are mapped; every other ResultCode reads 0.
        int[] resultCodeMap = new int[ResultCode.values().length];
        try {
            resultCodeMap[ResultCode.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            resultCodeMap[ResultCode.NO_BIDS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$org$prebid$mobile$ResultCode = resultCodeMap;
    }
}
