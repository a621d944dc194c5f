package com.jallavex.hifitravels.customer;

import com.jallavex.hifitravels.Driver;

import java.util.Comparator;

/**
 * Nearest driver first: ascending by the distance from the passenger.
 */
public class NearDistanceCamparator implements Comparator<Driver> {
    @Override
    public int compare(Driver lhs, Driver rhs) {
        return Double.compare(lhs.getDistance(), rhs.getDistance());
    }
}
