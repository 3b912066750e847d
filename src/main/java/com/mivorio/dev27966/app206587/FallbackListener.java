/*
 * Callbacks for restarting and advancing through fallback ad networks for a view.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.view.View;

public interface FallbackListener {

    void resetFallbackIndex();

    void loadNextFallbackNetwork(Activity activity, View view);
}
