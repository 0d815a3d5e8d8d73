package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSExternalSDKParamsTest {

    @Test
    public void emptyKeysAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> MRGSExternalSDKParams.AppsFlyerParams.init(""));
        assertThrows(IllegalArgumentException.class, () -> MRGSExternalSDKParams.MyGamesAuthParams.init(null));
        assertThrows(IllegalArgumentException.class, () -> MRGSExternalSDKParams.SamsungBillingParams.init(null));
    }

    @Test
    public void copyKeepsEverySetting() {
        MRGSExternalSDKParams.AppsFlyerParams params = MRGSExternalSDKParams.AppsFlyerParams.init("dev-key");
        params.setForwardMetricsEnabled(true);
        params.setForwardPaymentsEnabled(false);
        params.setAppInviteOneLink("link");

        MRGSExternalSDKParams.AppsFlyerParams copy = params.copy();

        assertNotSame(params, copy);
        assertEquals(params.toString(), copy.toString());
    }
}
