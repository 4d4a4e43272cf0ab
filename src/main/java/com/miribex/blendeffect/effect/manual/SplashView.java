package com.miribex.blendeffect.effect.manual;

/**
 * Holder of the callbacks through which SplashContainerView tells its screen which history and
 * reset controls are usable.
 */
public final class SplashView {

    private SplashView() {
    }

    public interface ControlEnableListener {
        void onResetEnabled(boolean enabled);

        void onRedoEnabled(boolean enabled);

        void onUndoEnabled(boolean enabled);

        void onReady();

        void onPosResetEnabled(boolean enabled);
    }
}
