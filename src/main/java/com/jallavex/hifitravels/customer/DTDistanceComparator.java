/*
 * Orders drivers by their getDistanceForDtOnly value, smallest first; Double.compare puts NaN
 * last.
 */
package com.jallavex.hifitravels.customer;

import com.jallavex.hifitravels.Driver;

import java.util.Comparator;

public class DTDistanceComparator  implements Comparator<Driver> {
    @Override
    public int compare(Driver lhs, Driver rhs) {
        return Double.compare(lhs.getDistanceForDtOnly(),rhs.getDistanceForDtOnly());
    }
}
