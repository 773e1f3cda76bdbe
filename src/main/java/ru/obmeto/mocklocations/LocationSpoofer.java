/*
 * Moves a simulated position step by step and feeds it to EngGPS_old. Each step computes the next
 * point, either from an azimuth and speed via GeoMath or from a GPX Point, pushes it as both a GPS
 * and a network position, measures actual speed and travelled distance from the previous point,
 * and sleeps updateTimeInS on the calling thread. Each engine call is wrapped in setOnMockLocation
 * and restoreMockLocation on AllowMockLocHelper. Engine errors are forwarded to this class's own
 * Callback.
 */
package ru.obmeto.mocklocations;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import io.ticofab.androidgpxparser.parser.domain.Point;

import java.util.concurrent.TimeUnit;

import ru.obmeto.mocklocations.core2016.Spoofer;

public class LocationSpoofer implements EngGPS_old.Callback
{
    Context ct;
    private Spoofer Spoofer;
    private Files mFiles;
    private GeoMath mGeo;
    private EngGPS_old myEngGPS;
    private android.location.Location SpoofLoc;

    private AllowMockLocHelper allowml;
    private GoogleApiClient mGoogleApiClient;

    private double altitude = 125.0;      //высота по умолчанию
    /**
     * Step interval in seconds; it sets both the sleep after each move and the divisor for
     * measured speed.
     */
    private double updateTimeInS = 0.5;    //обновление данных каждые пол секунды
    private double gpsAccuracy = 5.0;      //точность gps по умолчанию
    private double realSpeed = 0.0;      //фактическая скорость
    private double passDistanceInM = 0; // пройденный путь в (м)
    private double networkAccuracy = 50.0; //точность по умолчанию для сетей
    private double speedInMS = 0.0; // скорость
    private LatLng location = null; // текущее местоположение
    private Location lastLocation;// по полученному местоположению вычисляем фактическую скорость
    private Location nowLocation;// по полученному местоположению вычисляем фактическую скорость

    Callback callback;

    public LocationSpoofer(Context context)
    {

        ct = context;
        mGeo = new GeoMath();
        mFiles = new Files(ct);
        allowml = new AllowMockLocHelper(ct);

        allowml.setOnMockLocation();

        // The engine is created before the rounding precision from Files is applied to it.
        myEngGPS = getEngGPS();

        allowml.restoreMockLocation(); //восстановим разрешение на местоположение

        //получили данные из настроек для точности расчёта
        myEngGPS.setRoundsLocation(mFiles.getRoundsLocation());
    }

    public void registerCallback(Callback callbackFunc)
    {
        // Engine errors are forwarded without a null check, so this must be set before moving.
        callback = callbackFunc;
    }

    public void setPassDistanceInM(double passDistanceInM)
    {
        this.passDistanceInM = passDistanceInM;
    }

    public void setFirsLocation(LatLng StartLoc)
    {
        setLocation(StartLoc, false);
    }

    public void moveTo(double azimut, double speedInMS)
    {
        this.speedInMS = speedInMS;

        // The distance argument is speed times interval divided by 1000, e.g. 10 m/s with 0.5 s
        // gives 0.005; location must already be set, for instance by setFirsLocation.
        LatLng NewLocation = mGeo.destination(location, azimut, speedInMS * updateTimeInS / 1000);
        setLocation(NewLocation, false);
        sleep(updateTimeInS);
    }

    public void moveTo(Point point)
    {
        LatLng NewLocation = new LatLng(point.getLatitude(), point.getLongitude());

        if (point.getElevation() != null)
        {
            altitude = point.getElevation();
        }
        else
        {
            // A point without elevation resets altitude to 0 rather than keeping the previous
            // value.
            altitude = 0;
        }

        // Track points report realSpeed, measured when the previous point was set, so the reported
        // speed trails by one step.
        setLocation(NewLocation, true);
        sleep(updateTimeInS);
    }

    public void stopProviders()
    {
        allowml.setOnMockLocation();

        myEngGPS.StopAllProviders();
        allowml.restoreMockLocation();
    }

    private EngGPS_old getEngGPS()
    {
        // The experimental mode is read from Files once, when the engine is created.
        boolean isExperementalMode = mFiles.isExperementalMode();
        allowml.setOnMockLocation();
        EngGPS_old engGPS = new EngGPS_old(ct, isExperementalMode);
        engGPS.registerCallBack(this);
        allowml.restoreMockLocation();
        return engGPS;
    }


    private void setLocation(LatLng NewLoc, boolean realSpeedFlag)
    {
        location = NewLoc;
        allowml.setOnMockLocation();
        // Speed is sent in km/h, e.g. 2 m/s becomes 7.2.
        float speedKmh = (float) ((realSpeedFlag ? realSpeed : speedInMS) * 3.6);
        myEngGPS.mockGPSLocation(NewLoc.latitude, NewLoc.longitude, altitude, (float) gpsAccuracy, speedKmh);
        myEngGPS.mockNETWORKLocation(location.latitude, location.longitude, (float) networkAccuracy);
        allowml.restoreMockLocation();
        // Runs after the push, so realSpeed describes the point just sent and is reported with the
        // next track point.
        calculateRealSpeedInMS(NewLoc);
    }

    private void sleep(double t)
    {
        try
        {
            TimeUnit.MILLISECONDS.sleep((long) (t * 1000));
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private double calculateRealSpeedInMS(LatLng newLocation)
    {
        double result;

        nowLocation = new android.location.Location("test");
        nowLocation.setLatitude(newLocation.latitude);
        nowLocation.setLongitude(newLocation.longitude);

        if (lastLocation != null)
        {
            // Assumes consecutive points are updateTimeInS apart: 5 m with 0.5 s gives 10 m/s; the
            // first call yields 0.
            result = nowLocation.distanceTo(lastLocation) / updateTimeInS;
            passDistanceInM += nowLocation.distanceTo(lastLocation);
        }
        else
        {
            result = 0;
        }
        lastLocation = nowLocation;
        realSpeed = result;
        return result;
    }

    public double getUpdateTimeInS()
    {
        return updateTimeInS;
    }

    public void setUpdateTimeInS(double timeInS)
    {
        this.updateTimeInS = timeInS;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public double getGpsAccuracy()
    {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(double gpsAccuracy)
    {
        this.gpsAccuracy = gpsAccuracy;
    }

    public double getNetworkAccuracy()
    {
        return networkAccuracy;
    }

    public void setNetworkAccuracy(double networkAccuracy)
    {
        this.networkAccuracy = networkAccuracy;
    }

    public double getSpeedInMS()
    {
        return speedInMS;
    }

    public void setSpeedInMS(double speedInMS)
    {
        this.speedInMS = speedInMS;
    }

    public double getRealSpeed()
    {
        return realSpeed;
    }

    public double getPassDistanceInM()
    {
        return passDistanceInM;
    }

    @Override
    public void onErrorDisabledMockLocation()
    {
        callback.onErrorDisabledMockLocation();
    }

    @Override
    public void onErrorDisappeared()
    {
        // The engine's onErrorDisappeared maps to onDisapearErrorDisabledMockLocation here.
        callback.onDisapearErrorDisabledMockLocation();
    }

    public interface Callback
    {
        void onErrorDisabledMockLocation();

        void onDisapearErrorDisabledMockLocation();
    }
}
