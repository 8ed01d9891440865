/*
 * Reads the advertising identifier and its limit-ad-tracking flag on a background thread.
 * getAdvertisingInfo first asks the Play services library, through reflection, whether the
 * services are usable; if so it calls AdvertisingIdClient reflectively and reads the result's
 * getters the same way. Otherwise it binds to the identifier service itself, waits on
 * AdIdServiceConnection for the binder, and issues raw Binder transactions through
 * AdIdServiceProxy before unbinding. Both paths return an immutable AdIdInfo.
 */
package com.ads.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdHelper
{
    public AdvertisingIdHelper()
    {
    }


    /**
     * Any reflection failure, including a missing getId method, leaves the fallback as the result.
     */
    private String extractId(Object paramObject, String fallback)
    {
        try
        {
            fallback = (String)paramObject.getClass().getMethod("getId").invoke(paramObject);
        }
        catch (Exception localException)
        {
        }
        return fallback;
    }


    private boolean extractLimitAdTracking(Object paramObject, boolean fallback)
    {
        try
        {
            Boolean localBoolean = (Boolean)paramObject.getClass().getMethod("isLimitAdTrackingEnabled").invoke(paramObject);
            // A null Boolean from the call also keeps the fallback.
            if (localBoolean != null)
                fallback = localBoolean;
        }
        catch (Exception localException)
        {
        }
        return fallback;
    }


    private static AdIdInfo getAdInfoFromService(Context paramContext) throws Exception {

        // Throws PackageManager.NameNotFoundException when the Play Store package is absent,
        // ending this path before any bind.
        paramContext.getPackageManager().getPackageInfo("com.android.vending", 0);

        AdIdServiceConnection localAdIdServiceConnection = new AdIdServiceConnection();
        Intent localIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
        localIntent.setPackage("com.google.android.gms");

        // A false return means no connection callback will arrive, so it becomes an IOException
        // instead of a wait on the queue.
        if (!paramContext.bindService(localIntent, localAdIdServiceConnection, Context.BIND_AUTO_CREATE))
            throw new IOException("Google Play connection failed");
        try
        {
            // takeBinder blocks until onServiceConnected delivers the binder; ServiceConnection
            // callbacks arrive on the main thread, which is why getAdvertisingInfo refuses to run
            // there.
            AdIdServiceProxy localAdIdServiceProxy = new AdIdServiceProxy(localAdIdServiceConnection.takeBinder());
            String id = localAdIdServiceProxy.fetchAdvertisingId();
            boolean limitAdTracking = localAdIdServiceProxy.fetchLimitAdTracking(true);
            return new AdIdInfo(id, limitAdTracking);
        }
        catch (Exception localException2)
        {
            throw localException2;
        }
        finally
        {
            // Runs on success and on failure, so the binding does not outlive this call.
            paramContext.unbindService(localAdIdServiceConnection);
        }
    }


    private boolean isGooglePlayServicesAvailable(Context paramContext)
    {
        try
        {
            Object result = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil").getMethod("isGooglePlayServicesAvailable", new Class[] { Context.class }).invoke(null, new Object[] { paramContext });

            // 0 is the Play services success status; any other code, a null result or a reflection
            // failure such as the class being absent gives false.
            if (result != null && ((Integer)result).intValue()==0)
            {
                return true;
            }
        }
        catch (Exception localException)
        {
        }
        return false;
    }


    public AdvertisingIdHelper.AdIdInfo getAdvertisingInfo(Context paramContext)
    {
        AdIdInfo localAdIdInfo = null;
        // Both lookup paths block, on the reflective client call or on the binder queue, so the
        // main thread is refused before any work.
        if (ViewUtils.isMainThread())
            throw new IllegalStateException("Cannot be called from the main thread");
        if (paramContext==null)
            throw new IllegalStateException("The context can not null");
        try {
            if (isGooglePlayServicesAvailable(paramContext)) {
                Class c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfo_method = c.getMethod("getAdvertisingIdInfo", new Class[] { Context.class });
                Object clientInfo = getAdvertisingIdInfo_method.invoke(null, new Object[] {paramContext});
                // A null info object leaves the result null; a present one supplies its id
                // (default null) and flag (default false) through reflection.
                if (clientInfo != null){
                    String id = extractId(clientInfo, null);
                    boolean limitAdTracking = extractLimitAdTracking(clientInfo, false);
                    localAdIdInfo = new AdIdInfo(id, limitAdTracking);
                }
            } else {
                AdLogger.warn("The App can not use Goole Play Services library");
                localAdIdInfo = getAdInfoFromService(paramContext);
            }
        } catch (ClassNotFoundException localClassNotFoundException) {
            // Reached when the utility class loaded but AdvertisingIdClient did not; the method
            // then returns null instead of throwing.
            AdLogger.warn("Can not found Goole Play Services class : com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (Exception localException) {
            // Other failures, including the checked exceptions from reflection and binding, are
            // rethrown undeclared.
            throw sneakyThrow(localException);
        }
        catch (Error localError) {
            throw localError;
        }
        return localAdIdInfo;
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked under erasure, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets call sites write throw sneakyThrow(e).
        throw (T) throwable;
    }


    private static final class AdIdServiceConnection
            implements ServiceConnection {
        /**
         * Capacity 1 holds the single binder passed from the connection callback to the waiting
         * thread.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue(1);
        boolean connected = false;

        public IBinder takeBinder()
                throws InterruptedException {
            // Single use: a second takeBinder call throws, since only one binder is ever queued.
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.binderQueue.take();
        }


        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            try {
                // If this put is interrupted, the exception is swallowed and no binder is queued.
                this.binderQueue.put(paramIBinder);
                return;
            } catch (InterruptedException localInterruptedException) {
            }
        }


        public void onServiceDisconnected(ComponentName paramComponentName) {
        }
    }


    private static final class AdIdServiceProxy
            implements IInterface {
        private IBinder remote;


        public AdIdServiceProxy(IBinder binder) {
            this.remote = binder;
        }


        public IBinder asBinder() {
            return this.remote;
        }


        public String fetchAdvertisingId()
                throws RemoteException {
            Parcel localParcel1 = Parcel.obtain();
            Parcel localParcel2 = Parcel.obtain();

            try {
                localParcel1.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction 1 carries only the interface token; readException rethrows any
                // exception the service wrote ahead of the reply data.
                this.remote.transact(1, localParcel1, localParcel2, 0);
                localParcel2.readException();
                return localParcel2.readString();
            } finally {
                // Pooled parcels are recycled whether the transaction returns or throws.
                localParcel2.recycle();
                localParcel1.recycle();
            }
        }


        public boolean fetchLimitAdTracking(boolean paramBoolean)
                throws RemoteException {
            Parcel localParcel1 = Parcel.obtain();
            Parcel localParcel2 = Parcel.obtain();

            try {
                localParcel1.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                localParcel1.writeInt(paramBoolean ? 1 : 0);
                // Transaction 2 sends the flag after the token; any nonzero reply int reads as
                // true.
                this.remote.transact(2, localParcel1, localParcel2, 0);
                localParcel2.readException();
                int i = localParcel2.readInt();
                if (i == 0) {
                    return false;
                }
                return true;
            } finally {
                localParcel2.recycle();
                localParcel1.recycle();
            }
        }
    }


    /**
     * Immutable result pair; id may be null when the reflective getId call failed.
     */
    public static class AdIdInfo
    {
        private final String id;
        private final boolean limitAdTracking;

        public AdIdInfo(String id, boolean limitAdTracking)
        {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return this.id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return this.limitAdTracking;
        }
    }
}
