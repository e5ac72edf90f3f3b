/*
 * Walks a first-time user through three screens, consent, notification access and app choice,
 * driven by a StepSequence whose current step picks the text, the buttons and what the buttons do.
 * The click listeners move the sequence forward or back and then redraw through showCurrentStep.
 * onResume redraws too, and that is also how the first screen is drawn after onCreate. Passing the
 * consent step saves consent. Passing the last step opens BoomerangActivity and closes the wizard.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.setup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.ApplicationRulesActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;
import seldera.cardiff.ac.uk.steps.StepSequence;

/**
 * The first-start wizard: consent, notification access and the choice of apps, stepped through
 * with next and back. BoomerangActivity opens it until the "boomerang_setup_wizard" sequence is at
 * its end.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * These index TITLES, TEXTS and ACTIONS and are compared with the sequence's current step, so
     * they must keep the same order as STEPS.
     */
    private static final int STEP_CONSENT = 0;
    private static final int STEP_ACCESS = 1;
    private static final int STEP_APPS = 2;
    private static final String[] STEPS = {"consent", "access", "apps"};

    private static final String[] TITLES = {
            "Taking part",
            "Notification access",
            "Choose your apps"
    };
    private static final String[] TEXTS = {
            "Boomerang is part of a research study. While you take part it logs how you receive and "
                    + "save notifications, with the state of your device, and uploads these logs "
                    + "encrypted each night. Tap I AGREE to take part.",
            "Boomerang needs access to your notifications to offer to save them. Open the settings "
                    + "and allow Boomerang, then come back.",
            "Boomerang offers to save notifications only from the apps you choose."
    };
    /**
     * A null entry hides the action button for that step, so the consent screen has only back and
     * next.
     */
    private static final String[] ACTIONS = {null, "OPEN SETTINGS", "CHOOSE APPS"};

    private StepSequence setup;
    private TextView title;
    private TextView text;
    private Button action;
    private Button back;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // The order is set only when the named sequence has none yet, so an existing order is
        // never overwritten here.
        setup = new StepSequence(getApplicationContext(), "boomerang_setup_wizard");
        if (!setup.hasStepOrder()) {
            setup.setStepOrder(STEPS);
        }

        title = (TextView) findViewById(R.id.setup_title);
        text = (TextView) findViewById(R.id.setup_text);
        action = (Button) findViewById(R.id.setup_action);
        back = (Button) findViewById(R.id.setup_back);
        next = (Button) findViewById(R.id.setup_next);

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button is gone on the consent step, so any click that is not on the
                // access step comes from the apps step.
                if (setup.getCurrentStep() == STEP_ACCESS) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } else {
                    startActivity(new Intent(getApplicationContext(), ApplicationRulesActivity.class));
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setup.previousStep();
                showCurrentStep();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is checked before nextStep moves on, so consent is saved only when the user
                // leaves the consent screen with I AGREE.
                if (setup.getCurrentStep() == STEP_CONSENT) {
                    PermissionUtils.saveConsent(getApplicationContext(), true);
                }
                setup.nextStep();
                if (setup.isAtEnd()) {
                    startActivity(new Intent(getApplicationContext(), BoomerangActivity.class));
                    // Finishing removes the wizard from the back stack, so back in
                    // BoomerangActivity does not return to it.
                    finish();
                } else {
                    showCurrentStep();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCurrentStep();
    }

    private void showCurrentStep() {
        // Clamps any step past the last to STEP_APPS so the three-entry arrays are never read out
        // of range; a current step of 3 shows the apps screen.
        int step = Math.min(setup.getCurrentStep(), STEP_APPS);
        title.setText(TITLES[step]);
        text.setText(TEXTS[step]);
        action.setVisibility(ACTIONS[step] == null ? View.GONE : View.VISIBLE);
        action.setText(ACTIONS[step]);
        // INVISIBLE rather than GONE keeps the back button's space in the layout on the first
        // screen.
        back.setVisibility(step == STEP_CONSENT ? View.INVISIBLE : View.VISIBLE);
        next.setText(step == STEP_CONSENT ? "I AGREE" : step == STEP_APPS ? "FINISH" : "NEXT");
    }
}
