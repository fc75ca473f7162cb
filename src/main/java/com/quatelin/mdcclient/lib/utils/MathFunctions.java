package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

import java.math.BigDecimal;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Plain-Java arc functions plus geodesic distance helpers. The geodesic methods use the calculator
 * and WGS84 ellipsoid held by each instance.
 */
public class MathFunctions {
	 static final double PIO2  =    1.5707963267948966;
	 static final double nan = (0.0 / 0.0);
	  
	 /*  Coefficients for atan(x) */
	 static final double ATAN_P0 = 896.7859740366387;
	 static final double ATAN_P1 = 1780.406316433197;
	 static final double ATAN_P2 = 1153.029351540485;
	 static final double ATAN_P3 = 268.42548195503974;
	 static final double ATAN_P4 = 16.15364129822302;
	 static final double ATAN_Q0 = 896.7859740366387;
	 static final double ATAN_Q1 = 2079.33497444541;
	 static final double ATAN_Q2 = 1666.7838148816338;
	 static final double ATAN_Q3 = 536.2653740312153;
	 static final double ATAN_Q4 = 58.95697050844462;

	 /*  Constants to determine appropriate atan algorithm to use. */
	 static final double SQRT2_MINUS_ONE =  0.41421356237309503;
	 static final double SQRT2_PLUS_ONE  =  2.414213562373095;
	 
	 private GeodeticCalculator geoCalc = new GeodeticCalculator();
	 private Ellipsoid reference =  Ellipsoid.WGS84;
	 
	
	 /**
	  * Checks whether the target lies within the given radius of the current position.
	  * The radius is in meters when isMetric is set, otherwise in yards.
	  * @param currentLat
	  * @param currentLong
	  * @param targetLat
	  * @param targetLong
	  * @param radius
	  * @param isMetric
	  * @return
	  */
	public static boolean isTargetInRange(Double currentLat, Double currentLong, Double targetLat,Double targetLong, Double radius, boolean isMetric){
		MathFunctions funks = new MathFunctions();
		if(isMetric){
			// The distance comes back in yards, and times about 0.9144 it becomes meters, so 1000
			// yards compares as about 914.4 against a meter radius. A failed calculation yields
			// 1000000 yards, which is out of range for any smaller radius.
			Double distance = funks.getDistanceInYards(currentLat, currentLong, targetLat, targetLong) * 0.9143999814987183;
			return  distance<= radius ? true : false;  
		} else { 
			Double distance = funks.getDistanceInYards(currentLat, currentLong, targetLat, targetLong) ;
			return  distance<= radius ? true : false; 
		}
		
	}
	 
	 
	
	 /* this could be used straight away by providing (lt1,lng,lt2,lng2,'M')
	 * or after caculating the diff (diffLat, diffLng, 0.0, 0.0,'M'), 
	 * the distance then is represented as a diff value, not two ends.  
	 */
	public  double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		  double theta = lon1 - lon2;
		  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		  
		  if (dist > 1) dist = 1;
		  dist = acos(dist);
		  dist = rad2deg(dist);
		  // The arc in degrees times 60 gives minutes of arc, which are nautical miles, and times
		  // 1.1515 gives statute miles. One degree is about 69.09 miles.
		  dist = dist * 60 * 1.1515;
		  // 'K' gives kilometers and 'N' nautical miles; any other unit leaves statute miles.
		  if (unit == 'K') {
			dist = dist * 1.609344;
		  } else if (unit == 'N') {
			dist = dist * 0.8684;
		  }
		  return (dist);
	}

	/**
	* returns distance in yards
	* @param lat1
	* @param lon1
	* @param lat2
	* @param lon2
	* @param unit
	* @return
	*/
	public  double distanceYards(double lat1, double lon1, double lat2, double lon2, char unit) {
		// Uses 1760 yards per mile, so 0.5 miles gives 880 yards.
		return distance( lat1,  lon1,  lat2,  lon2, unit) * 1760;
	}  
	  
	public  double distanceMeters(double lat1, double lon1, double lat2, double lon2, char unit) {
		// Uses 1609.34 meters per mile, so 2 miles gives 3218.68 meters.
		return distance( lat1, lon1, lat2,  lon2, unit) * 1609.34d;
	}
	/* This handles co-ordinates in decimal degrees */ 
	private double deg2rad(double deg) {
		
	  return 3.1415926535897932384626433832795d * deg / 180;
	}
	/* This handles co-ordinates in decimal degrees */
	private  double rad2deg(double rad) {
	  return 180 * rad / 3.1415926535897932384626433832795d;
	}
 
	/*************************************************************
	* Rational approximation of atan(arg) for the reduced range:
	*    atan(x) = x * p(x^2)/q(x^2)
	* where:
	*    p(x^2) = p0 + p1*x^2 + p2*x^4 + p3*x^6 + p4*x^8
	*    q(x^2) = q0 + q1*x^2 + q2*x^4 + q3*x^6 + q4*x^8 + x^10
	***********************************************************/

	private static double mxatan (double arg)
	{
	  double argsq;
	  double value;

	  // Accurate only on the reduced range |arg| <= sqrt(2)-1, about 0.414; msatan maps every
	  // non-negative input into that range.
	  argsq = arg*arg;
	  value = ((((((ATAN_P4*argsq + ATAN_P3)*argsq + ATAN_P2)*argsq + ATAN_P1)*argsq + ATAN_P0)));
	  value = value/(((((((argsq + ATAN_Q4)*argsq + ATAN_Q3)*argsq + ATAN_Q2)*argsq + ATAN_Q1)*argsq + ATAN_Q0)));

	  return(value*arg);
	}

	private static double msatan (double arg) {
	  // Expects arg >= 0. Above sqrt(2)+1 it uses atan(x) = pi/2 - atan(1/x). In between it uses
	  // atan(x) = pi/4 + atan((x-1)/(x+1)), which maps [0.414, 2.414] onto [-0.414, 0.414]; arg =
	  // 1 gives pi/4 + atan(0) = pi/4.
	  if(arg < SQRT2_MINUS_ONE) return(mxatan(arg));
	  if(arg > SQRT2_PLUS_ONE) return(PIO2 - mxatan(1/arg));
	  return(PIO2/2 + mxatan((arg-1)/(arg+1)));
	}

	public static double atan(double arg) {
	  // atan is odd, so non-positive input is negated and the result's sign flipped; zero comes
	  // back as 0.0.
	  if(arg > 0)
	    return msatan(arg);
	  else
	      return (-msatan(-arg));
	}
    /******************************************************************************
     * Return the arctangent of arg1/arg2 in the range [-pi,pi].
     ******************************************************************************/

	public static double atan2 (double arg1, double arg2)
    {
      // arg2 is negligible compared to arg1
      double atan;
      // This branch is also taken when arg2 is 0, so arg1/arg2 is never computed there; (0, 0)
      // returns pi/2.
      if(arg1 + arg2 == arg1) {
        if(arg1 >= 0) return  PIO2;
        return  -PIO2;
      }

      atan = atan(arg1/arg2);
      // A negative arg2 puts the point in the left half-plane. A non-positive atan then means arg1
      // >= 0, so pi is added; otherwise pi is subtracted. For (1, -1), atan(-1) = -pi/4 gives
      // 3pi/4.
      if(arg2 < 0) {
        if(atan <= 0) return  Math.PI + atan;
        else return  atan - Math.PI;
      }
      else return  atan;
    }
    
    /****************************************************************************
     * Return the arcsine of arg in the range [-pi/2,pi/2].
     ****************************************************************************/

	public static double asin (double arg)
    {
      // Works on |arg| and restores the sign at the end, since asin(-x) = -asin(x).
      int sign = 0;
      if(arg < 0.0) {
        arg = -arg;
        sign++;
      }
      if(arg > 1) return( nan );
      
      double temp = Math.sqrt(1 - arg*arg);
      // Near 1, temp approaches 0, so the complement form avoids dividing by it; at arg = 1 this
      // gives pi/2 - atan(0) = pi/2.
      if(arg > .7) temp = PIO2 - atan(temp/arg);
      else temp = atan(arg/temp);
      
      if(sign > 0) temp = -temp;
      return(temp);
    }
    
    /****************************************************************************
     * Return the arccosine of arg in the range [0,pi].
     ****************************************************************************/

	public  static double acos (double arg)
    {
      // Values outside [-1, 1] give NaN; otherwise acos(x) = pi/2 - asin(x), so acos(0) = pi/2.
      if( (arg > 1) || (arg < -1) ) return( nan );
      return(PIO2 - asin(arg));
    }

	
	  public static double RoundDecimal(final double value, final int decimalPlace)
	    {
	        // new BigDecimal(double) keeps the exact binary value, and ties are decided on it:
	        // 2.675 is stored slightly below 2.675 and rounds to 2.67 at 2 places. NaN or infinite
	        // input throws NumberFormatException.
	        BigDecimal bd = new BigDecimal(value);
	        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_EVEN);
	        return bd.doubleValue();
	    }
		/**
		 * This method calculates the distance between currentlocation lat/lon values
		 * and the destination stop lat/lon values and compares this with specified
		 * radius to decide wether user has reached the specified stop
		 * @param currentLocation
		 * @param destLat
		 * @param destLon
		 * @param radius
		 * @return
		 */
		public static int isCurrentLocatonWithInRadiusDestination(GPSInfo currentLocation,String destLat,String destLon,String radius){
			// Returns 0 when the distance in yards is within radius and 1 when it is beyond.
			// Returns -1 for a null or empty argument or any exception, such as a radius that is
			// not a number.
			try{
				if(currentLocation != null && currentLocation.getLatitude()  != null && currentLocation.getLatitude().length() > 0 && currentLocation.getLongitude() != null && currentLocation.getLongitude().length() > 0){
					if(destLat!= null && destLat.length() > 0 && destLon!=null && destLon.length() > 0){
						if(radius !=null && radius.length() > 0 ){
							MathFunctions oMathFunction = new MathFunctions();	
							// Unparsable coordinates never reach the catch here:
							// getDistanceInYards returns 1000000 yards, which normally gives 1.
							double distance = oMathFunction.getDistanceInYards(currentLocation.getLatitude(), currentLocation.getLongitude(), destLat, destLon);
							// Distance logging happens only when bit 0x100 (256) of the log flags
							// is set.
							if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)  != 0L) 
								RMLogger.getInstance().log(MathFunctions.class, "distance Calculated btw current location (" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + ") and destination stop:(" + destLat + "," + destLon + ") is: " + distance + " and radius is: " + radius, RMLogger.DEBUG_CAT_FLOW);	
							if (distance <=  Double.parseDouble(radius))
								return 0;
							else
								return 1;
						}else{
							return -1;
						}
					}else{	
						return -1;	
					}
				}else{
					return -1;
				}
			}catch(Exception e){
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR)  == 8L) 
					RMLogger.getInstance().log(MathFunctions.class, UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
				return -1;
			}
		}
		/**
		 * This method returns the distance in yards
		 * @param destLat1
		 * @param destLon1
		 * @param destLat2
		 * @param destLon2
		 * @return
		 */
		public double getDistanceInYards(String destLat1,String destLon1,String destLat2,String destLon2){
			try{ 
				if( geoCalc == null)
					geoCalc = new GeodeticCalculator();
				if(reference == null )
					reference =  Ellipsoid.WGS84;
			      // Computes the geodesic on the WGS84 ellipsoid, and getEllipsoidalDistance is in
			      // meters. Null or unparsable strings throw and land in the catch.
			      GeodeticCurve geoCurve = geoCalc.calculateGeodeticCurve(reference, new GlobalCoordinates(Double.parseDouble(destLat1), Double.parseDouble(destLon1)), new GlobalCoordinates(Double.parseDouble(destLat2), Double.parseDouble(destLon2)));
			      if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)  != 0L) 
			      RMLogger.getInstance().log(this, "Distance calculated btw  location1: " + destLat1 + "/" + destLon1 + " destination: " + destLat2 + "/" + destLon2 + " is " + geoCurve.getEllipsoidalDistance() + " meters; " + (geoCurve.getEllipsoidalDistance()) * 1.09361 + " yards", RMLogger.DEBUG_CAT_FLOW);
			      // Uses 1.09361 yards per meter, so 100 m gives 109.361 yards.
			      return (geoCurve.getEllipsoidalDistance()) * 1.09361;
			}catch(Exception e){
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR)  != 0L)
					RMLogger.getInstance().log(this,"calculating distance In yards resulted in exception: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
			// The failure value of 1000000 yards is large enough that radius checks fail instead
			// of reporting a match.
			return 1000000;
		}
		/**
		 * This method returns the distance in yards
		 * @param destLat1
		 * @param destLon1
		 * @param destLat2
		 * @param destLon2
		 * @return
		 */
		private double getDistanceInYards(Double destLat1,Double destLon1,Double destLat2,Double destLon2){
			try{ 
				if( geoCalc == null)
					geoCalc = new GeodeticCalculator();
				if(reference == null )
					reference =  Ellipsoid.WGS84;
			      // Null coordinates fail on unboxing and end in the catch, giving 1000000.
			      GeodeticCurve geoCurve = geoCalc.calculateGeodeticCurve(reference, new GlobalCoordinates(destLat1, destLon1), new GlobalCoordinates(destLat2, destLon2));
			      if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)  != 0L) 
			      RMLogger.getInstance().log(this, "Distance calculated btw  location1: " + destLat1 + "/" + destLon1 + " and location2: " + destLat2 + "/" + destLon2 + " is " + geoCurve.getEllipsoidalDistance() + " meters; " + (geoCurve.getEllipsoidalDistance()) * 1.09361 + " yards", RMLogger.DEBUG_CAT_FLOW);
			      return (geoCurve.getEllipsoidalDistance()) * 1.09361;
			}catch(Exception e){
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR)  != 0L)
					RMLogger.getInstance().log(this,"calculating distance In yards resulted in exception: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
			return 1000000;
		}
	  
}
