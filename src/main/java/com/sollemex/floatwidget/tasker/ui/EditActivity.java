/*
 * Builds the screen a Locale-style host opens to configure this plug-in setting and hands the
 * chosen setting back as its result. onCreate checks the incoming Intent, labels five check boxes
 * from the "fw" preferences and, on a fresh start with a valid forwarded Bundle, restores the
 * boxes and the action radio button from it. Every exit goes through finish, which either cancels
 * or packs the boxes and radio choice into a nine-key Bundle plus a blurb; FireReceiver reads that
 * Bundle when the setting fires.
 */
package com.sollemex.floatwidget.tasker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollemex.floatwidget.R;
import com.sollemex.floatwidget.tasker.AppVersion;
import com.sollemex.floatwidget.tasker.helpers.BundleValidator;
import com.sollemex.floatwidget.tasker.helpers.TaskerIntentGuard;
import com.twofortyfouram.locale.BreadCrumber;

/**
 * This is the "Edit" activity for a Locale Plug-in setting.
 * <p>
 * It lets the user choose the floating widget profiles and whether they are
 * shown, hidden or the floating widget is stopped.
 */
public final class EditActivity extends Activity
{

    RadioGroup radioGroup;
    RadioButton defaultRadio;
    Button launchButton;
    Button saveButton;
    Button cancelButton;
    CheckBox checkBox1 = null;
    CheckBox checkBox2 = null;
    CheckBox checkBox3 = null;
    CheckBox checkBox4 = null;
    CheckBox checkBox5 = null;
    /**
     * Index 0 stays null so that indexes 1 to 5 match the profile numbers shown and the widget1 to
     * widget5 keys; onCreate fills them, and finish reads them.
     */
    CheckBox[] checkBoxes = {null, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5};
    /**
     * Set by the cancel and launch buttons; finish reads it to choose between RESULT_CANCELED and
     * returning the edited Bundle.
     */
    private boolean cancelled = false;

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        /*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */
        TaskerIntentGuard.checkIntent(getIntent());
        TaskerIntentGuard.checkBundle(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.tasker);

        checkBoxes[1] = findViewById(R.id.CheckBox01);
        checkBoxes[2] = findViewById(R.id.CheckBox02);
        checkBoxes[3] = findViewById(R.id.CheckBox03);
        checkBoxes[4] = findViewById(R.id.CheckBox04);
        checkBoxes[5] = findViewById(R.id.CheckBox05);
        radioGroup = findViewById(R.id.radioGroup1);
        defaultRadio = findViewById(R.id.radio0);
        launchButton = findViewById(R.id.butLaunch);
        cancelButton = findViewById(R.id.butCancel);
        saveButton = findViewById(R.id.butSave);

        final SharedPreferences prefSpot = getSharedPreferences("fw", Context.MODE_PRIVATE);


        for (int spot = 0;spot<5;spot++) {
            // Preference slots count from 0 while boxes count from 1, so widget_name0 labels box
            // 1, e.g. "1) " plus the stored name, or "1) N/A" when none is stored.
            checkBoxes[spot+1].setText((spot+1)+ ") " +prefSpot.getString("widget_name" + spot, "N/A"));
        }



        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Save returns through finish with cancelled still false, so the current choices
                // become the result.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelled = true;
                finish();

            }
        });

        launchButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.setClassName("com.sollemex.floatwidget", "com.sollemex.floatwidget.ui.StartActivity");
                startActivity(intent);
                // Opening the main app counts as leaving without saving, so the host gets
                // RESULT_CANCELED.
                cancelled = true;
                finish();
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            CharSequence callingApplicationLabel = null;

            try
            {

                // If the calling package cannot be found, the empty catch leaves the label null
                // and the default title stays.
                callingApplicationLabel =
                        getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
            }
            catch (final PackageManager.NameNotFoundException e)
            {




            }

            if (null != callingApplicationLabel)
                setTitle(callingApplicationLabel);
        }
        else
        {

            /*
             * Older versions use the breadcrumb as the title.
             */

            setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }

        /*
         * if savedInstanceState isn't null, then there's no need to restore any state (it will be automatically restored)
         */
        if (null == savedInstanceState)
        {
            /*
             * Unbundle EXTRA_BUNDLE
             */
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

            /*
             * Verify that the Bundle is valid just to make sure some other app isn't launching this
             * Activity with bad data.
             */
            if (BundleValidator.isValid(forwardedBundle))
            {
                checkBoxes[1] = findViewById(R.id.CheckBox01);
                checkBoxes[2] = findViewById(R.id.CheckBox02);
                checkBoxes[3] = findViewById(R.id.CheckBox03);
                checkBoxes[4] = findViewById(R.id.CheckBox04);
                checkBoxes[5] = findViewById(R.id.CheckBox05);
                radioGroup = findViewById(R.id.radioGroup1);

                checkBoxes[1].setChecked(forwardedBundle.getBoolean("widget1"));
                checkBoxes[2].setChecked(forwardedBundle.getBoolean("widget2"));
                checkBoxes[3].setChecked(forwardedBundle.getBoolean("widget3"));
                checkBoxes[4].setChecked(forwardedBundle.getBoolean("widget4"));
                checkBoxes[5].setChecked(forwardedBundle.getBoolean("widget5"));

                // ACTION was saved as the offset of the checked button's id from radio0's id, so
                // adding radio0's id back selects the same button: 0 show, 1 stop, 2 hide.
                radioGroup.check(forwardedBundle.getInt("ACTION") + defaultRadio.getId());



            }
        }

    }

    @Override
    public final void finish()
    {

        // Any finish not flagged as cancelled, from Save or from the system such as the back key,
        // returns a result built from the current views.
        if(cancelled)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {

            final Intent resultIntent = new Intent();

            final Bundle resultBundle = new Bundle();
            // With the five widget flags, ACTION, change and multiple this makes the nine keys
            // BundleValidator counts; adding or removing a key means changing that count.
            resultBundle.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", AppVersion.versionCode(this));
            resultBundle.putBoolean("widget1",checkBoxes[1].isChecked());
            resultBundle.putBoolean("widget2",checkBoxes[2].isChecked());
            resultBundle.putBoolean("widget3",checkBoxes[3].isChecked());
            resultBundle.putBoolean("widget4",checkBoxes[4].isChecked());
            resultBundle.putBoolean("widget5",checkBoxes[5].isChecked());
            resultBundle.putInt("ACTION",radioGroup.getCheckedRadioButtonId()-defaultRadio.getId());
            // Each checked box appends its number and a space to the 10-character prefix, so the
            // length shows how many are checked: 10 for none, 12 for one, 20 for five; e.g. only
            // box 3 gives "Profiles: 3 " and selectedProfile 3.
            String profList = "Profiles: ";
            int selectedProfile = 6;
            for (int spot=1;spot<6;spot++) {
                if (checkBoxes[spot].isChecked()) {
                    profList = profList + spot + " ";
                    selectedProfile = spot;
                }
            }

            // all five profiles checked
            if (profList.length() == 20)
                profList = "All Profiles";

            // no profile checked
            if (profList.length() == 10) {
                profList = "Last Used Profile(s)";
                // change tells FireReceiver to skip the per-profile extras.
                resultBundle.putBoolean("change",true);
            } else
                resultBundle.putBoolean("change",false);

            // Length 12 means exactly one box was checked, or "All Profiles", also 12 characters,
            // was substituted; then the last checked profile number is stored, otherwise 6.
            if(profList.length() == 12)
                resultBundle.putInt("multiple",selectedProfile);
            else
                resultBundle.putInt("multiple",6);

            String desc;
            // An offset outside 0 to 2, such as when nothing is selected and the id is -1, falls
            // to the default Show text.
            switch (radioGroup.getCheckedRadioButtonId()-defaultRadio.getId()) {
                case 0:
                    desc = "Show " + profList;
                    break;
                case 2:
                    desc = "Hide " + profList;
                    break;
                case 1:
                    desc = "Stop Floating Widget";
                    break;
                default:
                    desc = "Show " + profList;
            }


            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);


            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", desc);

            setResult(RESULT_OK, resultIntent);
        }





        super.finish();
    }

}
