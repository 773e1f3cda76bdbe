package ru.obmeto.mocklocations;

public class Point {
    private double x;
    private double y;
    private double z;

    public Point() {
        this.x = 0d;
        this.y = 0d;
        this.z = 0d;
    }

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Uses x and y only; z is ignored.
     */
    public double distanceTo(Point p1) {
        return Math.sqrt(
                Math.pow(this.getX() - p1.getX(),2)
                        +
                        Math.pow(this.getY() - p1.getY(),2)
        );
    }

    /**
     * Adds 90 to azimuth and wraps the result below 360. A target straight below or straight left
     * returns a fixed value first.
     */
    public double azimuthTo(Point to) {
        if(this.x==to.x && this.y>to.y) {
            return 0;
        } else if(this.x>to.x && this.y==to.y) {
            return 270;
        }
        double a = azimuth(this.x,this.y,to.x,to.y);
        a = a+90;
        if (a >= 360) {
            return a - 360;
        }
        return a;
    }

    /**
     * @return расстояние до точки 0,0,0
     */
    public double distanceTo0() {
        return this.distanceTo(new Point());
    }

    /**
     * @return угол от точки 0,0 к этой точке
     */
    public double azimuthTo0() {
        double sx=0;
        double sy=0;
        double tx=this.x;
        double ty=this.y;
        return azimuth(sx,sy,tx,ty);
    }

    /**
     * Angle counterclockwise from the x axis, 0 to 360. From (0,0) to (-1,1): acos(1/√2)=45, then
     * 180-45=135. Coincident points give NaN because d is zero.
     */
    private double azimuth(double sx, double sy,double tx,double ty  ) {
        // угол с осью x, затем поправка по четверти
        double d = Math.sqrt( Math.pow((sx-tx),2) + Math.pow((sy-ty),2));
        double alpha = Math.toDegrees( Math.acos( Math.abs(tx - sx) / d));

        // When dx or dy is zero, several of these branches match; only the first one applies.
        if ((sx >= tx) & (sy >= ty)) {
            alpha = alpha + 180;
        } else if ((sx >= tx) & (sy <= ty)) {
            alpha = 180 - alpha;
        } else if ((sy >= ty) & (sx <= tx)) {
            alpha = 360 - alpha;
        }

        return alpha;
    }


    private double squared(double i) {
        return Math.pow(i,2);
    }

    /**
     * cos между векторами
     * @param vector1 - координаты вектора 1
     * @param vector2 - координаты вектора 2
     */
    public double getCosFi(Point vector1,Point vector2) {
        // Only x and y count. A zero vector divides by zero and yields NaN.
        double som = vector2.getX()*vector1.getX() +vector2.getY()*vector1.getY();
        double abs = Math.sqrt(squared(vector1.getX()) + squared(vector1.getY()))
                * Math.sqrt(squared(vector2.getX()) + squared(vector2.getY()));
        return som/abs;
    }

    /**
     * угол в градусах от точки 0,10,0
     */
    public double getFi() {
        // Range is 0 to 180, so the two sides of the y axis give the same value.
        return Math.toDegrees(Math.acos(getCosFi(new Point(0,10,0),this)));
    }

    /**
     * cos угла между вектором и осью y
     */
    public double getCosA() {
        return this.y/Math.sqrt(squared(this.x) + squared(this.y));
    }

    /**
     * угол вектора от оси y, от 0 до 360 градусов
     */
    public double degressToY() {

        // Clockwise from y: (1,0) gives 90 and (-1,0) gives 270. A zero vector gives NaN.
        double ret = Math.toDegrees(Math.acos(this.y/Math.sqrt(squared(this.x) + squared(this.y))));
        if(this.x<0) {
            return 360-ret;
        } else {
            return ret;
        }
    }

    /**
     * обратить на 180 градусов наш вектор, он стал в противоположную сторону
     */
    public void invertCoordinats() {
        // Changes this point in place, z included.
        x*=-1;
        y*=-1;
        z*=-1;
    }

    @Override
    public String toString() {
        return "Point [x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
