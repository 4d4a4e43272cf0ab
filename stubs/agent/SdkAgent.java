package agent;

import android.content.Context;

/**
 * Stand-in for an analytics agent SDK (built with an API key at start-up). No analytics service
 * is reached from here; the built agent only keeps its settings.
 */
public class SdkAgent {

    private final boolean enabled;
    private final String apiKey;

    private SdkAgent(boolean enabled, String apiKey) {
        this.enabled = enabled;
        this.apiKey = apiKey;
    }

    public static class Builder {
        private boolean enabled;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SdkAgent build(Context context, String apiKey) {
            return new SdkAgent(enabled, apiKey);
        }
    }
}
