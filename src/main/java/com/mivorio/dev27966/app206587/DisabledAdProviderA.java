/*
 * Stubs every AdProvider hook with a constant result: it is never available, initialization never
 * succeeds, and nothing is added to the layout.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad provider that does nothing and reports no ad.
 */
public final class DisabledAdProviderA extends AdProvider {
	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	protected final boolean initialize(Activity activity, View view) {
		return false;
	}

	@Override
	protected final int getAdHeight() {
		// Zero height matches addAdView never placing any view.
		return 0;
	}

	@Override
	public final boolean addAdView(Activity activity, ViewGroup viewGroup, int rotation) {
		return false;
	}
}
