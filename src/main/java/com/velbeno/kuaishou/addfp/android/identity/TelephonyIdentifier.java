package com.velbeno.kuaishou.addfp.android.identity;

import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

public final class TelephonyIdentifier {
    private final String serviceName;
    private IdentifierService owner;

    public TelephonyIdentifier(IdentifierService identifierService) {
        this.owner = identifierService;
        this.serviceName = "iphonesubinfo";
    }

    public final String getDeviceId() {
        return this.queryIdentifier("TRANSACTION_getDeviceId", serviceName);
    }

    public final String getIccSerialNumber() {
        return this.queryIdentifier("TRANSACTION_getIccSerialNumber", serviceName);
    }

    private String queryIdentifier(String transactionCode, String serviceName) {
        String identifier = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return identifier;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Parcel result = null;
        String interfaceDescriptor;

        interfaceDescriptor = this.owner.getInterfaceDescriptor(serviceName);

        if (TextUtils.isEmpty(interfaceDescriptor)) {
            return identifier;
        }

        data.writeInterfaceToken(interfaceDescriptor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            data.writeString(IdentifierService.appContext.getPackageName());
        }

        result = this.owner.transactRemote(serviceName, transactionCode, data, reply);

        if (result != null) {
            try {
                reply.readException();
            } catch (SecurityException e) {
                return identifier;
            }

            identifier = reply.readString();
        }

        reply.recycle();
        data.recycle();

        return identifier;
    }
}
