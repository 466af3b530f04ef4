package at.wellaza.homer.processing.presence.util;

import java.util.Random;

public class RandomUtil {

    private final Random random = new Random();

    /**
     * Returns a random int from min to max, both included.
     */
    public int nextInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
