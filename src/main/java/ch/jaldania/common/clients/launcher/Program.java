package ch.jaldania.common.clients.launcher;

/**
 * The programs of JaldaNia that a Launcher starts.
 */
public enum Program {
    daemon,
    browserWrapper,
    updaterPhaseI
}
