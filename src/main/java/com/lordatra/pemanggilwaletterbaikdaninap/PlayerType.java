/*
 * A single constant; there is no other kind to choose.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * How the screen's player reaches its media. The app only streams through AudioService.
 */
public enum PlayerType {
    STREAM
}
