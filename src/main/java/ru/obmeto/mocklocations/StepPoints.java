package ru.obmeto.mocklocations;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holder for path parameters as min/max pairs, with a string key naming each one. Keys like
 * "minGPSccuracy" match only their exact spelling, so leave them as written.
 */
public class StepPoints {
    final String minSpeedKey = "minspeed";
    final String maxSpeedKey = "maxspeed";
    final String pointArrayKey = "pointarray";
    final String beginStopTimeKey = "beginstoptime";
    final String endStopTimeKey = "endstoptime";
    final String pathPointsKey = "pathpoints";
    final String bufNameKey = "bufname";
    final String pathKey = "path";
    final String nameFilePointsKey = "nameFilePoints";
    final String minGpsAccuracyKey = "minGPSccuracy";
    final String maxGpsAccuracyKey = "maxGPSccuracy";
    final String minNetworkAccuracyKey = "minNETWORKAccuracy";
    final String maxNetworkAccuracyKey = "maxNETWORKAccuracy";
    final String minAltitudeKey = "minAltitude";
    final String maxAltitudeKey = "maxAltitude";
    final String beginPointKey = "beginPoint";
    final String endPointKey = "endPoint";
    final String distanceStepKey = "distanceStep";
    final String timeStepKey = "timeStep";
    public double minSpeed = 0;
    public double maxSpeed = 0;
    public double beginStopTime = 0;
    public double endStopTime = 0;
    public String nameFilePoints = "";
    public float minGpsAccuracy = 3;
    public float maxGpsAccuracy = 7;
    public float minNetworkAccuracy = 150;
    public float maxNetworkAccuracy = 1500;
    public double minAltitude = 0;
    public double maxAltitude = 150;
    public double baseMinSpeed, baseMaxSpeed, baseMinAltitude, baseMaxAltitude;
    /**
     * Both ends default to 0,0 rather than null, so a read before assignment yields a real
     * coordinate.
     */
    public LatLng beginPoint = new LatLng(0, 0);
    public LatLng endPoint = new LatLng(0, 0);
    public double distanceStep = 0;
    public long timeStep = 0;

    public StepPoints() {

    }

    @Override
    public String toString() {
        // Lists the values only. The key constants are left out.
        return "StepPoints [minSpeed=" + minSpeed + ", maxSpeed="
                + maxSpeed + ", beginStopTime=" + beginStopTime + ", endStopTime="
                + endStopTime + ", nameFilePoints=" + nameFilePoints + ", minGPSAccuracy="
                + minGpsAccuracy + ", maxGPSAccuracy=" + maxGpsAccuracy + ", minNETWORKAccuracy="
                + minNetworkAccuracy + ", maxNETWORKAccuracy=" + maxNetworkAccuracy
                + ", minAltitude=" + minAltitude + ", maxAltitude=" + maxAltitude
                + ", distanceStep=" + distanceStep + ", beginPoint=" + beginPoint
                + ", endPoint=" + endPoint + ", timeStep=" + timeStep + "]";
    }
}
