// Stand-in for the Kiip rewards SDK (not served here): a reward earned for a moment.
package me.kiip.sdk;

public class Poptart {
    private final String momentId;
    private final double value;

    Poptart(String momentId, double value) {
        this.momentId = momentId;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Reward for " + momentId + " (" + value + ")";
    }
}
