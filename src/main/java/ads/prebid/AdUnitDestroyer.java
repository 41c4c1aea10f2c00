package ads.prebid;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.prebid.mobile.api.original.PrebidAdUnit;

/**
 * Callback that destroys the given ad unit when invoked with a throwable.
 */
public final class AdUnitDestroyer implements Function1 {
    public final PrebidAdUnit adUnit;
    public AdUnitDestroyer(PrebidAdUnit adUnit){this.adUnit = adUnit;}
    @Override public final Object invoke(Object cause) {
        // A non-Throwable argument throws here before destroy, while null or any Throwable
        // destroys the ad unit.
        Throwable throwable = (Throwable) cause;
        adUnit.destroy();
        return Unit.INSTANCE;
    }
}
