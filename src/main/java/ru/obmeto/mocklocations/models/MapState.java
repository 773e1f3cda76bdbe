/*
 * Holds one map camera position so it can be taken from a GoogleMap and later read back or
 * replaced.
 */
package ru.obmeto.mocklocations.models;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class MapState {

	/**
	 * Null until stateFromMap or the setter runs.
	 */
	private CameraPosition cameraPosition;
		
/**
 * Сохранение позиции камеры 
 */	
public void stateFromMap(GoogleMap map) {
		cameraPosition = map.getCameraPosition();
	}	

public CameraPosition getCameraPosition() {
	return cameraPosition;
}

public void setCameraPosition(CameraPosition cameraPosition) {
	this.cameraPosition = cameraPosition;
}

}
