package services;

import java.util.Random;

public class ConfigParser {

    private static final Random random = new Random();

    /**
     * A rate is a percentage from "0" (never) to "100" (always). A null or non-numeric rate
     * throws NumberFormatException.
     */
    public static boolean checkRate(String rate) {
        return random.nextInt(100) < Integer.parseInt(rate.trim());
    }
}
