/*
 * Builds the password-generator screen, which turns a chosen length and set of character groups
 * into a generated password. At start it restores the last length and group mask from per-user
 * preferences and shows them in a seek bar and four switches. Any change to a switch or the seek
 * bar, or a tap on the refresh icon, calls refreshPassword, which asks PasswordBuilder for a new
 * password. refreshPassword re-reads the length from the length label and rebuilds the mask from
 * the switches, so the widgets rather than the fields hold the current choice. Copy puts the shown
 * password on the clipboard, save passes it to the host activity, and onDestroy writes both
 * settings back.
 */
package com.mx.garralia.pwdmaster.pwdgenerator;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

public class PwdGeneratorFragment extends PwdFragment
{
    /**
     * Both keys are appended to the current user id, so each account keeps its own generator
     * settings.
     */
    private final String typeKey = "pwd_generator_pwd_type";
    private final String lengthKey = "pwd_generator_pwd_length";
    private final int defaultLength = 8;
    /**
     * Offset between seek-bar progress and length: progress 0 means length 4, and the default
     * length 8 sits at progress 4.
     */
    private final int minLength = 4;
    /**
     * The default mask sets the four lowest bits (value 15). setSwitchStates tests each switch
     * against the builder's group constants, so which switches start checked depends on those
     * constants matching these bits.
     */
    private final int defaultType = 0x01 | 0x02 | 0x04 | 0x08;
    private int passwordLength;
    private int passwordType;
    private PwdMxToolBar toolBar;

    private SwitchCompat lowerSwitch, upperSwitch, numberSwitch, specialSwitch;
    private TextView lowerText, upperText, numberText, specialText;
    private ImageView refreshView;
    private Button copyButton;
    private Button saveButton;

    private TextView passwordText;

    private TextView lengthText;
    private SeekBar lengthSeekBar;

    private View rootView = null;
    private PasswordBuilder passwordGenerator = new PasswordBuilder(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.pwd_generator_fragment, null);
        toolBar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);

        lowerSwitch = (SwitchCompat) rootView.findViewById(R.id.pwd_lower_switch);
        upperSwitch = (SwitchCompat) rootView.findViewById(R.id.pwd_upper_switch);
        numberSwitch = (SwitchCompat) rootView.findViewById(R.id.pwd_number_switch);
        specialSwitch = (SwitchCompat) rootView.findViewById(R.id.pwd_special_switch);

        lowerText = (TextView) rootView.findViewById(R.id.pwd_lower_tv);
        upperText = (TextView) rootView.findViewById(R.id.pwd_upper_tv);
        numberText = (TextView) rootView.findViewById(R.id.pwd_number_tv);
        specialText = (TextView) rootView.findViewById(R.id.pwd_special_tv);

        refreshView = (ImageView) rootView.findViewById(R.id.iv_refresh);
        copyButton = (Button) rootView.findViewById(R.id.pwd_copy);
        saveButton = (Button) rootView.findViewById(R.id.pwd_save);

        lengthSeekBar = (SeekBar) rootView.findViewById(R.id.pwd_seekbar);

        passwordText = (TextView) rootView.findViewById(R.id.password_tv);

        lengthText = (TextView) rootView.findViewById(R.id.pwd_generator_number);
        // This must run after every view above is found, because it fills them from preferences
        // and generates the first password.
        setupListeners();
        return rootView;
    }

    private void setupListeners()
    {
        setupToolbar();
        refreshView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshPassword();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAnalytics.logEvent("pwdmaster_generator_copy");
                // Copies whatever the label currently shows, so it is always the last generated
                // password.
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(passwordText.getText());
                SnackbarManager.getInstance().showText(getString(R.string.common_copy_success));
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAnalytics.logEvent("pwdmaster_generator_save");
                // The host activity receives the shown password text and opens the account detail
                // page with it.
                activity.showAccountDetail(passwordText.getText());
            }
        });

        // Reads, for example, the user id followed by "pwd_generator_pwd_length", and falls back
        // to 8 when nothing was saved.
        passwordLength = SharedPrefUtils.getPreferences(getContext()).getInt(AccountManager.getInstance().getUserId() + lengthKey, defaultLength);
        lengthText.setText(passwordLength + "");

        passwordType = SharedPrefUtils.getPreferences(getContext()).getInt(AccountManager.getInstance().getUserId() + typeKey, defaultType);

        // The switches are set before checkedListener is attached, so restoring them neither
        // recolours the labels nor regenerates the password.
        setSwitchStates(passwordType);

        lowerSwitch.setOnCheckedChangeListener(checkedListener);
        upperSwitch.setOnCheckedChangeListener(checkedListener);
        numberSwitch.setOnCheckedChangeListener(checkedListener);
        specialSwitch.setOnCheckedChangeListener(checkedListener);

        // The progress is likewise set before the seek-bar listener is attached: a stored length
        // of 8 becomes progress 4 without firing onProgressChanged.
        lengthSeekBar.setProgress(passwordLength - minLength);
        lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Converts progress back to a length, for example progress 12 gives 16, and writes
                // it to the label that readLengthFromText will parse.
                passwordLength = progress + minLength;
                lengthText.setText(passwordLength + "");
                refreshPassword();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // Produces the first password once the length and all switches are restored.
        refreshPassword();
    }

    // Each character group is one bit of the password type
    private void setSwitchStates(int type)
    {
        lowerSwitch.setChecked((type & passwordGenerator.LOWERCASE) == passwordGenerator.LOWERCASE);
        upperSwitch.setChecked((type & passwordGenerator.UPPERCASE) == passwordGenerator.UPPERCASE);
        numberSwitch.setChecked((type & passwordGenerator.NUMBER) == passwordGenerator.NUMBER);
        specialSwitch.setChecked((type & passwordGenerator.SPECIAL) == passwordGenerator.SPECIAL);
    }

    private void refreshPassword()
    {
        // The length comes from the label, not the field, so the label set at startup and on each
        // seek-bar change is what counts.
        readLengthFromText();
        computePasswordType();
        String password = passwordGenerator.generatePassword(passwordLength, passwordType);
        passwordText.setText(password);
    }

    /**
     * All four switches share this listener: the view id picks the label to darken (on) or lighten
     * (off), then the password is rebuilt with the new groups.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            switch (buttonView.getId())
            {
            case R.id.pwd_lower_switch:
                lowerText.setTextColor(isChecked ? getResources().getColor(R.color.common_text_black_dark) : getResources().getColor(R.color.common_text_black_light));
                refreshPassword();
                break;
            case R.id.pwd_upper_switch:
                upperText.setTextColor(isChecked ? getResources().getColor(R.color.common_text_black_dark) : getResources().getColor(R.color.common_text_black_light));
                refreshPassword();
                break;
            case R.id.pwd_number_switch:
                numberText.setTextColor(isChecked ? getResources().getColor(R.color.common_text_black_dark) : getResources().getColor(R.color.common_text_black_light));
                refreshPassword();
                break;
            case R.id.pwd_special_switch:
                specialText.setTextColor(isChecked ? getResources().getColor(R.color.common_text_black_dark) : getResources().getColor(R.color.common_text_black_light));
                refreshPassword();
                break;
            }
        }
    };

    /**
     * Rebuilds the mask from scratch by adding the constant of each checked group, so a switch
     * turned off drops its group at the next refresh.
     */
    private void computePasswordType()
    {
        passwordType = 0;
        if (lowerSwitch.isChecked())
        {
            int var = passwordType;
            var += passwordGenerator.LOWERCASE;
            passwordType = var;
        }
        if (upperSwitch.isChecked())
        {
            int var = passwordType;
            var += passwordGenerator.UPPERCASE;
            passwordType = var;
        }
        if (numberSwitch.isChecked())
        {
            int var = passwordType;
            var += passwordGenerator.NUMBER;
            passwordType = var;
        }
        if (specialSwitch.isChecked())
        {
            int var = passwordType;
            var += passwordGenerator.SPECIAL;
            passwordType = var;
        }
    }

    private void readLengthFromText()
    {
        // The label only ever holds digits written by this class, either the stored length or
        // progress plus 4.
        passwordLength = Integer.parseInt(lengthText.getText().toString());
    }

    private void setupToolbar()
    {
        toolBar.setTitle(R.string.password_password_generator);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.handleBackPress();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Saves the length and mask last used by refreshPassword, under the same per-user keys
        // read in setupListeners. The writes are asynchronous and use the application context
        // rather than the fragment's.
        String prefix = AccountManager.getInstance().getUserId();
        Context context = ApplicationHolder.getApplicationContext();
        SharedPrefUtils.putIntAsync(context, prefix + lengthKey, passwordLength);
        SharedPrefUtils.putIntAsync(context, prefix + typeKey, passwordType);
        super.onDestroy();

    }
}
