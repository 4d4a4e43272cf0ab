package agent;

import android.content.Context;

/**
 * Stand-in for an analytics agent SDK (built with an API key at start-up). No analytics service
 * is reached from here, and the built agent does nothing.
 */
public class SdkAgent {

    private SdkAgent() {
    }

    public static class Builder {
        public Builder setEnabled(boolean enabled) {
            return this;
        }

        public SdkAgent build(Context context, String apiKey) {
            return new SdkAgent();
        }
    }
}
