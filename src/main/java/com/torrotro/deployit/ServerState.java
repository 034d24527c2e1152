package com.torrotro.deployit;

/**
 * The mode the running server is in. In maintenance mode (shutdown pending) the maintenance
 * filter refuses the configured requests of non-admin users.
 */
public class ServerState {

    public enum Mode {
        RUNNING, MAINTENANCE
    }

    private static final ServerState INSTANCE = new ServerState();

    private volatile Mode currentMode = Mode.RUNNING;

    public static ServerState getInstance() {
        return INSTANCE;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(Mode currentMode) {
        this.currentMode = currentMode;
    }
}
