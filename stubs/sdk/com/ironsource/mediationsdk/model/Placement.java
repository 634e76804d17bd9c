/* Stand-in for the IronSource SDK's Placement (ads, not served): the placement a reward was earned in. */
package com.ironsource.mediationsdk.model;

public class Placement {
    /**
     * Keeps only the name, unlike IronSource's Placement, which also carries the reward name and
     * amount.
     */
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "placement name: " + name;
    }
}
