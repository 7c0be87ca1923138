package net.megavex.scoreboardlibrary.api.exception;

/**
 * Thrown when there is no packet adapter available for the current server software
 */
public final class NoPacketAdapterAvailableException extends Exception {
}
