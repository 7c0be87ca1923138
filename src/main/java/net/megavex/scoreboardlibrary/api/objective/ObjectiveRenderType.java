package net.megavex.scoreboardlibrary.api.objective;

/**
 * Controls whether objective scores are shown as numbers or hearts.
 */
public enum ObjectiveRenderType {
    /**
     * The objective displays as a number.
     */
    INTEGER,

    /**
     * The objective displays as hearts.
     */
    HEARTS
}
