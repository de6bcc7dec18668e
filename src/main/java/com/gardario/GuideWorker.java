package com.gardario;

/**
 * The guide worker that InfaHelper.UpdateGuideTask runs on its background thread.
 */
public interface GuideWorker {
    /**
     * Runs off the main thread, so an implementation may block on network and database work.
     */
    void onUpdate(Object arg);
}
