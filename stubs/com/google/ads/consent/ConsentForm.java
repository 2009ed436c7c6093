// Stand-in for the Google consent SDK's form (not served here): a plain dialog with the ad options that the builder
// asked for; the choice is stored in ConsentInformation and reported to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        options = builder.options;
    }

    public void load() {
        // Reports the form as loaded at once, with nothing fetched, unlike the consent SDK, which
        // loads its form as a web page first.
        listener.onConsentFormLoaded();
    }

    public void show() {
        listener.onConsentFormOpened();
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i) == ConsentStatus.PERSONALIZED ? "Personalised ads" : "Non-personalised ads";
        }
        new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setCancelable(false)
                .setItems(labels, (dialog, which) -> {
                    ConsentStatus choice = options.get(which);
                    ConsentInformation.getInstance(context).setConsentStatus(choice);
                    listener.onConsentFormClosed(choice, false);
                })
                .show();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private final List<ConsentStatus> options = new ArrayList<>();

        /**
         * The privacy URL is ignored in this stub, while the SDK's form shows a link to it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
