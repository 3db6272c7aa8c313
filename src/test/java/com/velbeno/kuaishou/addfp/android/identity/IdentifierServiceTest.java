package com.velbeno.kuaishou.addfp.android.identity;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IdentifierServiceTest {

    @Test
    public void readerGivesEmptyIdentifiersFromAndroid10On() {
        TelephonyIdentifier reader = IdentifierService.getInstance(RuntimeEnvironment.getApplication()).telephonyReader;
        assertEquals("", reader.getDeviceId());
        assertEquals("", reader.getIccSerialNumber());
    }

    @Test
    public void missingBinderOrTransactionGivesNullAndIsReported() {
        IdentifierService service = IdentifierService.getInstance(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        assertNull(service.getInterfaceDescriptor("no_such_binder"));
        assertNull(service.transactRemote("no_such_binder", "TRANSACTION_getDeviceId", Parcel.obtain(), Parcel.obtain()));
        assertNotNull(service.getInterfaceDescriptor("phone"));
        assertNull(service.transactRemote("phone", "TRANSACTION_noSuchCall", Parcel.obtain(), Parcel.obtain()));

        // one report, with its stack, for each failure: two missing binders and one missing transaction
        assertEquals(3, ShadowLog.getLogsForTag("IdentifierService").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IdentifierService")) {
            assertNotNull(item.throwable);
        }
    }
}
