package io.socket;

/**
 * Acknowledgement of a received event; the server's events here ask for none.
 */
public interface IOAcknowledge {
}
