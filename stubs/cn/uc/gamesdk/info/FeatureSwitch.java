/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry serves; only what the game calls.
 */
package cn.uc.gamesdk.info;

/** Two SDK features that the game switches on or off at init. */
public class FeatureSwitch {
	private final boolean mFirstFeature;
	private final boolean mSecondFeature;

	public FeatureSwitch(boolean firstFeature, boolean secondFeature) {
		mFirstFeature = firstFeature;
		mSecondFeature = secondFeature;
	}
}
