package com.gardario;

/**
 * The guide worker that InfaHelper.UpdateGuideTask runs on its background thread.
 */
public interface _1 {
    void onUpdate(Object arg);
}
