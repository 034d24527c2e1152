/*
 * Static helpers for mean and population standard deviation; the deviation reuses calculateMean
 * and divides by n, not n-1.
 */
package com.torrotro.xltest;

import java.util.List;

/**
 * Mean and (population) standard deviation of response times. An empty list gives NaN.
 */
public final class Statistics {

    private Statistics() {}

    public static double calculateMean(List<Long> values) {
        double sum = 0;
        for (Long value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    public static double calculateStandardDeviation(List<Long> values) {
        double mean = calculateMean(values);
        double sumOfSquares = 0;
        for (Long value : values) {
            sumOfSquares += (value - mean) * (value - mean);
        }
        // Example: 2,4,4,4,5,5,7,9 has mean 5 and squared deviations summing to 32; 32/8=4, so the
        // result is 2.
        return Math.sqrt(sumOfSquares / values.size());
    }
}
