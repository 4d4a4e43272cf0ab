package q0;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import prefs.PreferenceHelper;

/**
 * A feedback prompt on the share page: on the config's chosen opening of the page it asks the user
 * to write to the support address, at most the config's number of times in all.
 */
public class FeedbackMailer {

    private static final String FILE = "feedback_mailer";
    private static final String KEY_OPENS = "opens";
    private static final String KEY_ASKS = "asks";
    private final Context context;

    /** When the prompt asks. */
    public static class Config {
        /** Ask from this opening of the share page on (1 = the first). */
        public int askFromOpen = 2;
        /** Ask at most this many times. */
        public int maxAsks = 1;
    }

    private FeedbackMailer(Context context) {
        this.context = context;
    }

    /** Its state lives in preferences, so any instance will do. */
    public static FeedbackMailer getInstance(Context context) {
        return new FeedbackMailer(context.getApplicationContext());
    }

    public static Config getConfig() {
        return new Config();
    }

    /** Counts this opening and shows the prompt when the config says so; returns whether it showed. */
    public boolean send(Config config, final Activity activity, final String appName, final String mailto) {
        int opens = readInt(KEY_OPENS) + 1;
        PreferenceHelper.putString(context, FILE, KEY_OPENS, String.valueOf(opens));
        int asks = readInt(KEY_ASKS);
        if (config == null || activity.isFinishing() || opens < config.askFromOpen || asks >= config.maxAsks) {
            return false;
        }
        PreferenceHelper.putString(context, FILE, KEY_ASKS, String.valueOf(asks + 1));
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("Enjoying " + appName + "? Tell us what you think.")
                .setPositiveButton("Send feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
        return true;
    }

    private int readInt(String key) {
        String value = PreferenceHelper.getString(context, FILE, key);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
