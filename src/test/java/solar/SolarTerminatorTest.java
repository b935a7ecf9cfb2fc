package solar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** The day/night line MapView draws for the day_terminator layer. */
public class SolarTerminatorTest {

    /** The latitude of the line at the point nearest the longitude. */
    private static double latitudeAt(List<double[]> line, double longitude) {
        double[] best = line.get(0);
        for (double[] p : line.subList(0, 3600)) {
            if (Math.abs(p[1] - longitude) < Math.abs(best[1] - longitude)) {
                best = p;
            }
        }
        return best[0];
    }

    @Test
    public void atTheJuneSolsticeTheLineRunsPastThePolarCirclesAndTheSouthPoleIsDark() {
        // 12:00 UTC: the sun is over about 0.4 E at 23.4 N
        List<double[]> line = new SolarTerminator().terminatorPoints(Instant.parse("2024-06-20T12:00:00Z").toEpochMilli());
        assertEquals(-66.6, latitudeAt(line, 0.4), 0.3);
        assertEquals(66.6, latitudeAt(line, -179.6), 0.3);
        assertEquals(0, latitudeAt(line, 90.4), 0.5);
        assertEquals(-89, line.get(line.size() - 2)[0], 0);
        assertArrayEquals(line.get(0), line.get(line.size() - 1), 0);
    }

    @Test
    public void inDecemberTheNorthPoleIsDarkAndTheLineFollowsTheSun() {
        // 18:00 UTC: the sun is over about 90 W at 23.4 S
        List<double[]> line = new SolarTerminator().terminatorPoints(Instant.parse("2024-12-21T18:00:00Z").toEpochMilli());
        assertEquals(66.6, latitudeAt(line, -90.5), 0.3);
        assertEquals(-66.6, latitudeAt(line, 89.5), 0.3);
        assertEquals(89, line.get(line.size() - 2)[0], 0);
    }
}
