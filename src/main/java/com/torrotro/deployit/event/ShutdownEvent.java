package com.torrotro.deployit.event;

/**
 * Published when the server is to stop.
 */
public class ShutdownEvent {
}
