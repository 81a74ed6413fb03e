package net.dorrilin.rowland;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
