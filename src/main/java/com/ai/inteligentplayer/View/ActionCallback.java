/*
 * A single callback that receives an arbitrary result object together with a Context.
 */
package com.ai.inteligentplayer.View;

import android.content.Context;

public interface ActionCallback {
    void CallBack(Object object,Context context);
}
