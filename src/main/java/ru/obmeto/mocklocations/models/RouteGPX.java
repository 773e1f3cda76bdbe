package ru.obmeto.mocklocations.models;

import com.google.android.gms.maps.model.LatLng;

import io.ticofab.androidgpxparser.parser.domain.Point;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.joda.time.DateTime;

import ru.obmeto.mocklocations.GeoMath;
import ru.obmeto.mocklocations.core2016.Logger;

/**
 * Работает с объектами формата GPX и рассчитывает информацию
 * совмесно с Geo 
 */
public class RouteGPX {
	private long time; //в мс
	private double distance; //в метрах
	private ArrayList<Point> trackPoints;
	/**
	 * @param trackPoints список точек трека
	 */
	public RouteGPX(ArrayList<Point> trackPoints) {
		// With an empty list, time and distance stay 0, because calcTime cannot handle an empty
		// list.
		if(!trackPoints.isEmpty()){
			this.time = calcTime(trackPoints);
			this.distance = calcDistance(trackPoints);
			this.trackPoints=trackPoints;
		}else{
			this.time = 0;
			this.distance = 0;
			this.trackPoints=trackPoints;
		}
		
	}
	
	/**
	 * Проверяет наличие времени у первой точки трека
	 *
	 * @return true если время не нулл
	 */
	public Boolean hasSpeedInformation(){
		Boolean ret=true;
		// Needs at least one point, and only the first point is checked.
		if(trackPoints.get(0).getTime()==null){
			ret=false;
		}
		
		return ret;
	}
	
	/**
	 * добавляет информацию по скорости, совместно с geo
	 * @param sp скорость
	 */
	public void addSpeedInformation(Float sp){
		// Rebuilds the times. The first point gets the current time, and each later point gets the
		// previous time plus distance divided by sp. Points are changed in place, so anyone
		// holding the old list sees the new times.
		ArrayList<Point> ret = new ArrayList<Point>();
		Point temp;
		GeoMath mGeo = new GeoMath();
		for(int i=0;i<trackPoints.size();i++){
			if(!ret.isEmpty()){
				temp =  trackPoints.get(i);

				Point lastPoint = ret.get(ret.size()-1);
				//считаем растояние
				double dist=mGeo.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(), temp.getLatitude(), temp.getLongitude());

				// plusSeconds takes an int, so each step is rounded to whole seconds. For example,
				// 25 m at sp 10 gives 2.5, which becomes 3 s.
				DateTime newTime = lastPoint.getTime().plusSeconds ((int)Math.round(dist/sp));  //Тут можно только инт


				ret.add(modifyTime(temp, newTime));
				

			}else{
				DateTime now=new DateTime();

				Point p=trackPoints.get(0);

				ret.add(modifyTime(p, now));

			}
			
		}
		
		// Distance is not recomputed because the positions are unchanged.
		trackPoints=ret;
		this.time = calcTime(trackPoints);
		
		
	}

	/**
	 * Получает объект LatLng для точки
	 */
	private LatLng getLatLng(Point mPoint){
		LatLng mLatLng = new LatLng(mPoint.getLatitude(),mPoint.getLongitude());
		return mLatLng;
	}

	/**
	 * Добавляет время к трекам на основе заданного
	 * @param t список треков
	 * @return список треков с измененным временем
	 */
	private ArrayList<Point> addTimeIfNeed(ArrayList<Point> t) {
		ArrayList<Point> ret = new ArrayList<Point>();
		if(t.get(0).getTime()==null){
			DateTime d=new DateTime();
				
			for(Point p : t){
				modifyTime(p, d);
				d=d.plusMinutes(1);
				ret.add(p);
				
				
			}
		}else{
			ret=t;
		}
		
		
		return ret;
	}

	/**
	 * Изменяет время точки через рефлексию
	 */
	private Point modifyTime(Point p, DateTime d){

            // Uses the first declared field whose name contains "mTime". If Point has none,
            // setAccessible throws NullPointerException.
            Field[] declaredFields   = Point.class.getDeclaredFields();
            Field   privatePointTime = null;
            for(Field field : declaredFields){
                if(field.getName().contains("mTime")){
                    privatePointTime = field;
                    break;
                }
            }
            privatePointTime.setAccessible(true);
            try {
                privatePointTime.set(p,d);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }


        Logger.log("New time "+p.getTime().toString());
        return p;
 	}
	
 	/**
 	 * установка значения статического final поля через рефлексию
 	 */
    private void setFinalStatic(Field field, Object newValue) throws Exception {
        field.setAccessible(true);

        // remove final modifier from field
        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

        field.set(null, newValue);
    }
	
	  /**
     * Вычисление общего времени
     * @return общее время
     */
    private long calcTime(ArrayList<Point> t){ 

        // The list must not be empty. The result is 0 when either end has no time.
        Point last =  t.get(t.size()-1);
        Point first =  t.get(0);

		long duration=0;

		if(first.getTime()!=null & last.getTime()!=null) {
			duration = last.getTime().getMillis() - first.getTime().getMillis();
		}

        return duration;
	}
    

	/**
	 * Считает растояние
	 * @return растояние в метрах
	 */
	private double calcDistance(ArrayList<Point> t){ 
		GeoMath mGeo;
		double dist=0;
		
		if(t.size()==0){
			return 0;
		}
		
		mGeo=new GeoMath();
		
		Point lastPoint = t.get(0);
		// Starts from the first point, so the first step measures that point against itself.
		for(Point temp : t){
			dist+=mGeo.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(), temp.getLatitude(), temp.getLongitude());
			lastPoint=temp;
		}
		
		return dist; //в метрах
	}

	public long getTime() {
		return time;
	}

	public double getDistance() {
		return distance;
	}

	public ArrayList<Point> getTrackPoints() {
		return trackPoints;
	}

	
	

}
