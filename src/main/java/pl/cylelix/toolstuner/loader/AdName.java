package pl.cylelix.toolstuner.loader;

/**
 * The ad places: the full-screen ad and the banner at the top of the tuner screen.
 */
public enum AdName { FULL, BANNER }
