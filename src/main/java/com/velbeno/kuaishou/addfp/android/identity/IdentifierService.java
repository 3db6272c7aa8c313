package com.velbeno.kuaishou.addfp.android.identity;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class IdentifierService {
    static Context appContext;

    private final Class serviceManagerClass;
	public TelephonyIdentifier telephonyReader;

    private String[] cachedNames = null;
    private String[] cachedValues = null;
    private ServiceHandle serviceHandle;

	private IdentifierService() {
        this.serviceManagerClass = IdentifierService.loadServiceManager();
        this.telephonyReader = new TelephonyIdentifier(this);
        this.serviceHandle = new ServiceHandle(this);
    }

    public static IdentifierService getInstance(Context context) {
        IdentifierService.appContext = context;
	    return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static final IdentifierService instance = new IdentifierService();
    }


	String getInterfaceDescriptor(String binderName) {
		String interfaceDescriptor = null;
		Parcel send = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			Method getService = this.serviceManagerClass.getDeclaredMethod("getService", String.class);

			IBinder binder = (IBinder) getService.invoke(null, binderName);

			// the binder replies with its interface descriptor
			binder.transact(IBinder.INTERFACE_TRANSACTION, send, reply, 0);

			interfaceDescriptor = reply.readString();
		}
		catch (Throwable t) {
            ErrorReporter.report(t);
		}
		finally {
			send.recycle();
			reply.recycle();
		}

		return interfaceDescriptor;
	}


	Parcel transactRemote(String binderName, String serviceCommand, Parcel send, Parcel reply) {
        int serviceCode;
		IBinder iBinder = null;

		String interfaceDescriptor = this.getInterfaceDescriptor(binderName);
		if (interfaceDescriptor == null || serviceCommand == null) {
            return null;
        }

        try {
            Method getService = this.serviceManagerClass.getDeclaredMethod("getService", String.class);

            iBinder = (IBinder) getService.invoke(null, binderName);
            // The transaction code is read from the AIDL stub's constant field
            Field transactionCodeField = Class.forName(interfaceDescriptor + "$Stub").getDeclaredField(serviceCommand);
            transactionCodeField.setAccessible(true);

            serviceCode = transactionCodeField.getInt(null);
        } catch (Throwable t) {
            ErrorReporter.report(t);
            serviceCode = -1;
        }

        if (iBinder != null && serviceCode >= 0) {
            try {
                iBinder.transact(serviceCode, send, reply, 0);
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }

            return reply;
        }

        return null;
	}


	private static Class loadServiceManager() {
        Class serviceManagerClass = null;

        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
        } catch (ClassNotFoundException e) {
            ErrorReporter.report(e);
        }

		return serviceManagerClass;
	}
}
