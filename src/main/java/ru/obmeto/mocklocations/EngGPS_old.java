/*
 * Publishes spoofed positions to Android's LocationManager through test providers named "gps" and
 * "network", or, when RootHelper2017 reports root mode, through its reportLocation instead. The
 * constructor registers the test providers at once, so the root helper and the experimental flag
 * must be set before that. Each mockGPSLocation call builds a new Location, rounds its
 * coordinates, stamps it one second ahead, derives speed and bearing from the previous one,
 * publishes it and keeps it as LastLocation. In experimental mode the GPS position goes through
 * the network provider and mockNETWORKLocation returns at once. Failures are retried recursively
 * under counters, and exhausted GPS retries reach the registered Callback.
 */
package ru.obmeto.mocklocations;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.util.MathUtils;

import ru.obmeto.mocklocations.core2016.Logger;
import ru.obmeto.mocklocations.core2016.RootHelper2017;

public class EngGPS_old
{
    public final String LOGTAG = "MockGPS";
    /**
     * LastLocation is the previously published GPS position used for bearing and speed.
     * NowLocation is set to null after each publish, so every call fills a new object.
     * NETWORKLocation is reused across calls.
     */
    public Location LastLocation, NowLocation, NETWORKLocation;
    Callback callback;
    public String log = "MyLog";
    private final Files myFiles;
    private Context ct;
    private LocationManager LM;
    /**
     * Number of decimal places kept when rounding coordinates and altitude.
     */
    private int roundsLocation = 8;
    private final static String GPS_PROVIDER = "gps";
    private final static String NETWORK_PROVIDER = "network";
    private boolean experementalMode = false;
    private boolean enableDeveloperMode = false;

    private RootHelper2017 mRootHelper;
    private boolean enableMockSatellites = true;
    /**
     * Both offsets push timestamps one second ahead: 1000 ms for wall-clock time and 1,000,000,000
     * ns for elapsed realtime.
     */
    private int FORVARD_MILLSECONDS = 1000;
    private long FORVARD_NANOSECONDS = 1000_000_000L;
    private int recursionCounter = 0; //нужно, чтобы отслеживать рекурсию
    private int errorCounter = 0; //нужно, чтобы отследить если оишбка случилась 3 раза
    private int errorStopProvidersCounter = 0; //нужно, чтобы отследить если оишбка случилась 3 раза
    /**
     * Set when a SecurityException triggers a retry; cleared, with onErrorDisappeared, on the next
     * successful non-experimental GPS push.
     */
    private boolean hasError = false;
    private final FirebaseAnalytics mFirebaseAnalytics;



    public EngGPS_old(Context context, boolean isExperementalMode)
    {
        ct = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ct);
        myFiles = new Files(ct);
        enableDeveloperMode = myFiles.isLocationBroadcastEnabled();
        LM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);


        experementalMode = isExperementalMode;

        // The root helper must exist before the provider registration below, because both add
        // methods query its root mode.
        mRootHelper = new RootHelper2017(context);

        // In non-root mode a GPS test provider is added only outside experimental mode, while a
        // network test provider is added in both modes with different settings.
        addGPSProvider();

        addNetworkTestProvider();


    }

    /**
     * The callback is used without a null check in the GPS error paths, so it has to be registered
     * before a SecurityException can occur.
     */
    public void registerCallBack(Callback callbackFunc)
    {
        callback = callbackFunc;
    }

    //получаем новое местоположение типа android.location.Location
    public void mockGPSLocation(double lat, double lng, double alt, float accuracy, float speedKmH)
    {

        //создаем местоположение, если его еще нет
        if (NowLocation == null)
        {
            NowLocation = new Location(GPS_PROVIDER);
        }

        //устанавливаем новые координаты
        NowLocation.setLatitude(round(lat));
        NowLocation.setLongitude(round(lng));
        NowLocation.setAltitude(round(alt));
        NowLocation.setAccuracy(accuracy);
        NowLocation.setTime(System.currentTimeMillis() + FORVARD_MILLSECONDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            NowLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + FORVARD_NANOSECONDS);
        }
        // The first position reports speed 0; later ones convert km/h to m/s, e.g. 36 km/h gives
        // 10.
        if (LastLocation == null)
        {
            NowLocation.setSpeed(0);
        }
        else
        {
            NowLocation.setSpeed((float) (speedKmH / 3.6));
            // Bearing is set only when latitude and longitude both changed; a purely north-south
            // or east-west step leaves the new Location's default bearing. The single & evaluates
            // both sides but gives the same result as &&.
            if ((NowLocation.getLatitude() != LastLocation.getLatitude())
                    & (NowLocation.getLongitude() != LastLocation.getLongitude()))
            {
                NowLocation.setBearing((float) new GeoMath().bearing(
                        LastLocation.getLatitude(),
                        LastLocation.getLongitude(),
                        NowLocation.getLatitude(),
                        NowLocation.getLongitude()));
            }
        }
        // Root mode hands the position to the root helper without the test provider steps or the
        // NaN check.
        if (mRootHelper.isEnableRootMode())
        {
            mRootHelper.reportLocation(NowLocation);
        }
        else
        {
            try
            {

                if (!isExperementalMode())
                {
                    // The GPS test provider is registered again and marked available before every
                    // push.
                    addGPSProvider();
                    LM.setTestProviderStatus(GPS_PROVIDER,
                            LocationProvider.AVAILABLE,
                            null,
                            System.currentTimeMillis() + FORVARD_MILLSECONDS);
                    // NaN coordinates skip the push, but the position still goes to the developer
                    // broadcast and becomes LastLocation.
                    if (!Double.isNaN(lat) && !Double.isNaN(lng))
                    {
                        LM.setTestProviderLocation(GPS_PROVIDER, NowLocation);
                        if (hasError)
                        {
                            callback.onErrorDisappeared();
                            hasError = false;
                        }
                    }
                }
                else //если эксперементальный режим, то подменяем через network provider
                {
                    // The Location keeps the gps provider name while being injected into the
                    // network test provider.
                    NowLocation.setProvider(GPS_PROVIDER);
                    if (!Double.isNaN(lat) && !Double.isNaN(lng))
                    {
                        LM.setTestProviderLocation(NETWORK_PROVIDER, NowLocation);
                    }
                }
            }

            catch (SecurityException e)
            {

                // errorCounter values 0, 1 and 2 each lead to a retry, so there are at most four
                // attempts, each logged to analytics with its attempt number; the fourth failure
                // resets the counter to 0.
                Logger.log("" + e);
                Logger.log("Ошибка не включена эмуляция расположения " + errorCounter);

                sendError133stat(errorCounter);
                if (errorCounter < 3)
                {
                    hasError = true;
                    errorCounter++;
                    mockGPSLocation(lat, lng, alt, accuracy, speedKmH);
                    // The retry has already broadcast its fix, stored it as LastLocation and
                    // cleared NowLocation.
                    return;
                }
                else
                {
                    errorCounter = 0;
                    // After the last attempt the callback fires only if the root helper reports
                    // mock location off.
                    if (!mRootHelper.isOnMockLocation())
                    {
                        callback.onErrorDisabledMockLocation();
                    }
                }
                e.printStackTrace();
            }

        }
        // Reached after a success, a skipped NaN push or exhausted retries, so the broadcast and
        // the LastLocation update happen in each of these cases.
        sendDevelopersBroadcast(NowLocation);
        LastLocation = NowLocation;
        NowLocation = null;

    }

    private void sendError133stat(int att)
    {
        // The event name joins the root helper's mock-location state and the attempt number; the
        // event carries an empty Bundle.
        String name = "E133_iOnML" + mRootHelper.isOnMockLocation() + "_att" + att ;
        Logger.log(name);
        mFirebaseAnalytics.logEvent(name, new Bundle());
    }

    //получаем новое местоположение типа android.location.Location - NETWORK
    public void mockNETWORKLocation(double lat, double lng, float acc)
    {

        if (isExperementalMode()) //если эксперементальный режим, то координаты уже переданы через network и выходим из метода
        {
            return;
        }

        try
        {
            //создаем местоположение, если его еще нет
            if (NETWORKLocation == null)
            {
                NETWORKLocation = new Location(NETWORK_PROVIDER);
            }

            NETWORKLocation.setLatitude(round(lat));
            NETWORKLocation.setLongitude(round(lng));
            NETWORKLocation.setAccuracy(acc);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                NETWORKLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + FORVARD_NANOSECONDS);
            }
            NETWORKLocation.setTime(System.currentTimeMillis() + FORVARD_MILLSECONDS);
            // NaN coordinates skip both the root path and the test provider path, although the
            // Location fields were already updated above.
            if (!Double.isNaN(lat) && !Double.isNaN(lng))
            {
                if (mRootHelper.isEnableRootMode())
                {
                    mRootHelper.reportLocation(NETWORKLocation);
                }
                else
                {

                    // As for GPS, the network test provider is registered again and marked
                    // available before each push.
                    addNetworkTestProvider();
                    LM.setTestProviderStatus(NETWORK_PROVIDER,
                            LocationProvider.AVAILABLE,
                            null,
                            System.currentTimeMillis() + FORVARD_MILLSECONDS);

                    LM.setTestProviderLocation(NETWORK_PROVIDER, NETWORKLocation);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception causes a recursive retry while recursionCounter is below 4, so up to
            // five attempts; after that the counter resets and the exception is only printed.
            if (recursionCounter < 4)
            {
                recursionCounter++;
                mockNETWORKLocation(lat, lng, acc);
            }
            else
            {
                recursionCounter = 0;
            }
            e.printStackTrace();
        }
    }



    //удаляем все ранее установленные провайдеры
    //если ошибка, то повторяем удаление до трех раз
    public void StopAllProviders()
    {


        // In root mode no test providers were added, so nothing is removed.
        if (mRootHelper.isEnableRootMode())
        {
            //ничего не делаем
        }
        else
        {
            try
            {
                //удаляем все провайдеры
                if (!isExperementalMode())
                {
                    // Removed only outside experimental mode, matching addGPSProvider, which adds
                    // it only there.
                    LM.removeTestProvider(GPS_PROVIDER);
                }

                LM.removeTestProvider(NETWORK_PROVIDER);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                Logger.log("Ошибка удаления провайдеров №" + errorStopProvidersCounter);
                // Each retry first sleeps 100 ms on the calling thread; after three retries the
                // counter resets and the failure is only logged.
                if (errorStopProvidersCounter < 3)
                {

                    try
                    {
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }

                    errorStopProvidersCounter++;
                    StopAllProviders();
                }
                else
                {
                    errorStopProvidersCounter = 0;
                }
            }
        }

    }

    //Рассчитываем расстояние между двумя точками
    public double CalculateDistance(Location l1, Location l2)
    {
        double lat1 = l1.getLatitude();
        double lat2 = l2.getLatitude();
        double lon1 = l1.getLongitude();
        double lon2 = l2.getLongitude();
        // Earth radius in metres for the haversine formula; two points one degree of latitude
        // apart on one meridian come out at about 6372795 × π/180 ≈ 111,226 m.
        int R = 6372795;
        double la1 = lat1 * (Math.PI / 180);
        double lo1 = lon1 * (Math.PI / 180);
        double la2 = lat2 * (Math.PI / 180);
        double lo2 = lon2 * (Math.PI / 180);
        //формула гаверсинусов
        double d = 2 * R * Math.asin(Math.sqrt(Math.sin((la2 - la1) / 2) * Math.sin((la2 - la1) / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin((lo2 - lo1) / 2) * Math.sin((lo2 - lo1) / 2)));
        return d;//расстояние в метрах
    }

    //Рассчитываем скорость между точками
    public double CalculateSpeed(Location l1, Location l2)
    {
        double t;
        double distanse = CalculateDistance(l1, l2);
        long tl1 = l1.getTime();
        long tl2 = l2.getTime();
        long i = tl2 - tl1;
        t = i;
        // The millisecond difference is rounded to tenths of a second: 2049 ms gives round(20.49)
        // = 20 and t / 10 = 2.0 s, so 1000 m yields 500 m/s. A difference under 50 ms rounds to 0,
        // and the division then gives Infinity, or NaN for identical points.
        t = Math.round(t / 100);

        new GeoMath().distanceBetween(l1.getLatitude(), l1.getLongitude(),
                l2.getLatitude(), l2.getLongitude());

        return distanse / (t / 10);
    }

    //Рассчитываем азимут между точками в градусах
    public double CalculateAzimut2(Location l1, Location l2)
    {
        double fi1 = Math.toRadians(l1.getLatitude());
        double Lam1 = Math.toRadians(l1.getLongitude());
        double fi2 = Math.toRadians(l2.getLatitude());
        double Lam2 = Math.toRadians(l2.getLongitude());

        // L and y are the eastward and westward longitude differences, each normalized into [0,
        // 2π) by the floor steps below.
        double L = Lam2 - Lam1;
        double y = Lam1 - Lam2;
        double p = 2 * Math.PI;
        L = L - p * Math.floor((L) / p);
        y = y - p * Math.floor((y) / p);
        // h is the difference of the two latitudes on the Mercator scale, log(tan(π/4 + φ/2)).
        double h = Math.log(Math.tan((Math.PI / 4) + fi2 / 2) / Math.tan((Math.PI / 4) + fi1 / 2));
        double D = 0;

        // The branches choose the quadrant from which longitude direction is shorter and from the
        // signs of y and h.
        if (L < y)
        {


            y = -1 * L;
            if (y >= 0)
            {
                D = 1;
            }
            else
            {
                D = -1;
            }
            if (Math.abs(y) >= Math.abs(h))
            {
                D = (Math.PI * (D) / 2) - Math.atan(h / y);
            }
            else
            {
                if (h > 0)
                {
                    D = Math.atan(y / h);
                }
                else
                {
                    if (-1 * y >= 0)
                    {
                        D = Math.atan(y / h) + Math.PI;
                    }
                    else
                    {
                        D = -Math.PI + Math.atan(y / h);
                    }
                }
            }
        }
        else
        {
            if (L >= 0)
            {
                D = 1;
            }
            else
            {
                D = -1;
            }
            if (Math.abs(y) >= Math.abs(h))
            {
                if (y > 0)
                {
                    D = (Math.PI * D / 2) - Math.atan(h / y);
                }
                else
                {
                    D = 0;
                }
            }
            else
            {
                if (h > 0)
                {
                    D = Math.atan(y / h);
                }
                else
                {
                    if (y >= 0)
                    {
                        D = Math.atan(y / h) + Math.PI;
                    }
                    else
                    {
                        D = -Math.PI + Math.atan(y / h);
                    }
                }
            }

        }

        p = 2 * Math.PI;

        // D is normalized into [0, 2π), turned into degrees and mirrored as 360 − D. From (0, 0)
        // to (0, 1) the code reaches D = −π/2, normalizes it to 270° and returns 90; a due-north
        // step returns 360 rather than 0.
        D = D - p * Math.floor(D / p);
        D = D * 180 / Math.PI;
        D=360-D;
        return (D);
    }

    //функции округления координат
    private double round(double input, int roundsLocation)
    {
        // Rounds to the nearest value with the given number of decimals, ties going toward zero.
        return MathUtils.round(input, roundsLocation, BigDecimal.ROUND_HALF_DOWN);
    }

    private double round(double input)
    {
        return round(input, roundsLocation);
    }
    public int getRoundsLocation()
    {
        return roundsLocation;
    }
    public void setRoundsLocation(int RoundsLocation)
    {
        roundsLocation = RoundsLocation;
    }
    public void setRoundsLocation(float RoundsLocation)
    {
        // The float overload rounds the requested count, e.g. 5.5f becomes 6 decimal places.
        roundsLocation = Math.round(RoundsLocation);
    }

    //устанавливаем и узнаем - не используем ли мы промежуточный NETWORK провайдер
    public boolean isExperementalMode()
    {
        return experementalMode;
    }

    public void setExperementalMode(boolean experementalMode)
    {
        // Providers are not re-registered here; the new mode takes effect on the next add or push
        // call.
        this.experementalMode = experementalMode;
    }

    public void sendDevelopersBroadcast(Location location)
    {

        // enableDeveloperMode is read from Files once in the constructor, so later setting changes
        // are not seen by this instance.
        if (!enableDeveloperMode)
        {
            return;
        }

        Intent Broadcast = new Intent();
        Broadcast.setAction("ru.obmeto.mocklocations.action.GET_GPS_LOCATION_BROADCAST");
//передаем текущие установленные координаты приемнику
        Broadcast.putExtra("location", location);
        ct.sendBroadcast(Broadcast);
    }

    public void sendSatellitesBroadcast(Location location)
    {

        if (!enableMockSatellites)
        {
            return;
        }
        Intent Broadcast = new Intent();
        Broadcast.setAction("ru.obmeto.mocklocations.action.SATELLITES_BROADCAST");
        Broadcast.putExtra("status", 8); //8 спутников

        ct.sendBroadcast(Broadcast);
    }

    private void isTestProviderExists()
    {
        LM.getProvider(GPS_PROVIDER);
    }

    //добавляем тестовый GPS провайдер
    private void addGPSProvider()
    {
        // No-op in root or experimental mode; otherwise the provider is declared satellite-based
        // with altitude, speed and bearing support, high power and fine accuracy, then enabled.
        if (!mRootHelper.isEnableRootMode())
        {
            if (!isExperementalMode())
            {
                LM.addTestProvider(GPS_PROVIDER, //"gps"
                        false, //"requiresNetwork"
                        true,//"Satellite"
                        false,//"Cell"
                        false,//"Cost"
                        true,//"supportsAltitude"
                        true,//"supportsSpeed"
                        true,//"supportsBearing"
                        Criteria.POWER_HIGH,//powerRequirement
                        Criteria.ACCURACY_FINE);

                LM.setTestProviderEnabled(GPS_PROVIDER, true);
            }
        }
    }

    //добавляем тестовый NETWORK провайдер
    private void addNetworkTestProvider()
    {
        //в рут режиме - не нужно трогать!
        if (!mRootHelper.isEnableRootMode())
        {
            // Normal mode declares a coarse provider that requires a network; experimental mode
            // drops that requirement and declares fine accuracy, as this provider then carries the
            // GPS positions.
            if (!isExperementalMode())
            {
                LM.addTestProvider(NETWORK_PROVIDER, //"network"
                        true, //"requiresNetwork"
                        false,//"Satellite"
                        false,//"Cell"
                        false,//"Cost"
                        false,//"supportsAltitude "
                        false,//"supportsSpeed"
                        false,//"supportsBearing"
                        Criteria.POWER_LOW,//powerRequirement
                        Criteria.ACCURACY_COARSE);

                LM.setTestProviderEnabled(NETWORK_PROVIDER, true);
            }
            else
            {
                LM.addTestProvider(NETWORK_PROVIDER, //"network"
                        false, //"requiresNetwork"
                        false,//"Satellite"
                        false,//"Cell"
                        false,//"Cost"
                        false,//"supportsAltitude"
                        false,//"supportsSpeed"
                        false,//"supportsBearing"
                        Criteria.POWER_LOW,//powerRequirement
                        Criteria.ACCURACY_FINE);

                LM.setTestProviderEnabled(NETWORK_PROVIDER, true);
            }
        }
    }


    /**
     * onErrorDisabledMockLocation follows exhausted GPS retries while mock location is off;
     * onErrorDisappeared follows the first successful GPS push after an error.
     */
    public interface Callback
    {
        void onErrorDisabledMockLocation();

        void onErrorDisappeared();
    }
}
