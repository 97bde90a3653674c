package cn.uc.gamesdk.sa.iface.open;

/**
 * Stand-in for the UC game SDK's activity lifecycle steps that the game forwards to it.
 */
public enum ActivityLifeCycle {
	LIFE_ON_CREATE, LIFE_ON_RESUME, LIFE_ON_PAUSE, LIFE_ON_DESTROY
}
