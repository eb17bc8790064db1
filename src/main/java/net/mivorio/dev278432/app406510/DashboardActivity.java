package net.mivorio.dev278432.app406510;

/**
 * The root screen: it has no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
