/*
 * Computes the day-night boundary as a closed ring of [latitude, longitude] points in degrees.
 * terminatorPoints takes the sun's right ascension and declination from sunEquatorialPosition. It
 * turns them into the subsolar point with getHourAngle, which adds the time since GMT midnight to
 * getMidnightSiderealTime. It then solves, at each longitude, for the latitude where the sun sits
 * on the horizon.
 */
package solar;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class SolarTerminator {

	public double[] subsolarPoint(long time, double[] sunPosition) {
		double hourAngle = getHourAngle(time);
		// sunPosition must be [ra, dec] in radians. The result is [dec, ra minus hour angle] in
		// degrees, which is the subsolar latitude and longitude.
		return new double[]{toDegrees(sunPosition[1]), toDegrees(sunPosition[0] - hourAngle)};
	}

	/**
	 * @param time
	 * @return angle in radians, normalized to [0, 2pi)
	 */
	public double getMidnightSiderealTime(long time) {
		// 3,155,760,000,000 ms is 36,525 days of 86,400,000 ms, and the epoch matches the one in
		// sunEquatorialPosition.
		double n = (time - 946728000000D) / (3155760000000D); // number of centuries
		return normalizeAngle(toRadians(n*n*n/38710000.0 + (36000.770053608*n + 100.46061837 + 0.000387933*n*n)));
	}

	public double normalizeAngle(double angle) {
		return angle - 2 * Math.PI * Math.floor(angle / (2 * Math.PI));
	}

	public List<double[]> terminatorPoints(long time) {
		double[] sunPosition = sunEquatorialPosition(time);
		sunPosition = subsolarPoint(time, sunPosition);
		double sunLongitude = toRadians(sunPosition[1]);
		double sunLatitude = toRadians(sunPosition[0]);

		List<double[]> result = new LinkedList<double[]>();
		for (double longitude = -180; longitude <= 180; longitude += 0.1) {
			// Horizon condition tan(lat) = -cos(sunLng - lng) / tan(sunLat), sampled every 0.1
			// degree of longitude.
			double latitude = toDegrees(Math.atan(-Math.cos(sunLongitude - toRadians(longitude)) / Math.tan(sunLatitude)));
			result.add(new double[]{latitude, longitude});
		}

		// close the polygon over the pole on the dark side
		double poleLatitude = sunLatitude < 0? 89 : -89;
		for (double longitude = 179.9999999999; longitude >= -180; longitude -= 8.999999999995) {
			result.add(new double[]{poleLatitude, longitude});
		}
		result.add(result.get(0));
		return result;
	}

	/**
	 * @param time
	 * @return ra/dec
	 */
	public double[] sunEquatorialPosition(long time) {
		final long MILLIS_IN_DAY = 86400000;
		final long epoch = 946728000000L; // January 2000 as a reference epoch

		double w = (double) (time - epoch) / MILLIS_IN_DAY; // number of days
		double m = toRadians(0.9856003 * w + 357.528); // degrees convert to radians
		double eclipticLongitude = toRadians(0.9856474 * w + 280.460 + 1.915 * Math.sin(m) + 0.020 * Math.sin(2 * m));
		double obliquity = toRadians(23.4393 - 3.563e-7 * w);

		double x = Math.cos(eclipticLongitude);
		double y = Math.cos(obliquity) * Math.sin(eclipticLongitude);
		double z = Math.sin(obliquity) * Math.sin(eclipticLongitude);
		double ra = Math.atan2(y, x);
		double dec = Math.asin(z);

		return new double[]{ra, dec};
	}

	/**
	 *
	 * @param time
	 * @return In radians
	 */
	public double getHourAngle(long time) {
		// Midnight comes from the current clock rather than from time. This still works because
		// each whole day adds 2π, which normalizeAngle removes: 30 hours gives dayShift 2.5, and
		// 2.5π becomes 0.5π.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		day.set(Calendar.HOUR_OF_DAY, 0); // midnight
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long midnight = day.getTime().getTime();
		double dayShift = (time - midnight) / 3600000D / 12D; // in half-days since midnight
		return normalizeAngle(dayShift * Math.PI + getMidnightSiderealTime(time));
	}

	public double toRadians(double degree) {
		return degree * (Math.PI / 180);
	}

	public double toDegrees(double radians) {
		return radians / (Math.PI / 180);
	}
}
