/*
 * Runs a four-digit passcode screen in one of two modes, chosen by the launching intent: setting a
 * new passcode, which must be typed twice and then saved to preferences, or testing an entry
 * against the stored one. Keypad callbacks feed pressKey, pressKeyRight and pressKeyLeft, which
 * share mPasscode, mPasscodeIndex and the slot icons; once all slots are filled, processNext runs
 * after a short delay. In test mode the left key offers to post the stored passcode to the user's
 * Facebook feed through FacebookManager. The activity forwards its lifecycle callbacks to that
 * manager.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.NetworkUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.UIUtils;
import com.galvaza.lovelydate.widget.KeyPad;

public class PasscodeActivity extends Activity {
    private static final String TAG = LogHelper.getTag(PasscodeActivity.class);

    /**
     * One icon per slot, shown when that slot is filled; the array length also fixes PASSCODE_SIZE
     * and so the size of every other passcode array.
     */
    private static final int[] sPasscodeIconResIds = { R.drawable.theme1_passcode_1,
            R.drawable.theme1_passcode_2, R.drawable.theme1_passcode_3,
            R.drawable.theme1_passcode_4 };

    private static final int PASSCODE_SIZE = sPasscodeIconResIds.length;

    private KeyPad mKeyPad;

    private ImageView[] mPasscodeIcons = new ImageView[PASSCODE_SIZE];

    private TextView mPasscodeTitleView;

    /**
     * Key codes typed so far, with -1 marking an empty slot; mPasscodeIndex is both the next slot
     * to fill and the count of filled slots (0 to PASSCODE_SIZE).
     */
    private int[] mPasscode = new int[PASSCODE_SIZE];

    private int mPasscodeIndex = 0;

    /**
     * Used only in set mode: null until the first full entry is made, then it holds that entry
     * until the second entry confirms it or fails to.
     */
    private String mOrigPasscode; // original passcode

    private boolean mSetPasscode; // set or test the passcode

    private FacebookManager mFacebookManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_view);

        initFromIntent();
        initView();
        resetPasscode();
        // The result stays RESULT_CANCELED unless a test-mode entry matches the stored passcode,
        // so leaving by back, cancel or help reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        mFacebookManager = new FacebookManager(this);
        mFacebookManager.onCreate(savedInstanceState);
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        mSetPasscode = IntentUtils.isSetPasscode(intent);
    }

    private void initView() {
        mKeyPad = (KeyPad)findViewById(R.id.keyboard);

        ViewGroup passcodes = (ViewGroup)findViewById(R.id.passcode_panel);
        for (int i = 0; i < PASSCODE_SIZE; i++) {
            mPasscodeIcons[i] = (ImageView)passcodes.getChildAt(i);
        }

        mPasscodeTitleView = (TextView)findViewById(R.id.passcode_title);
        // The left key is a cancel button while setting and a help (send forgotten passcode)
        // button while testing; pressKeyLeft branches on the same flag.
        mKeyPad.setKeyLeftIcon(mSetPasscode ? R.drawable.calculate_cancel : R.drawable.calculate_help);

        mKeyPad.setOnKeyClickListener(new KeyPad.OnKeyClickListener() {
            @Override
            public void onKeyLeftClick() {
                pressKeyLeft();
            }

            @Override
            public void onKeyRightClick() {
                pressKeyRight();
            }

            @Override
            public void onKeyClick(int key) {
                pressKey(key);
            }
        });
    }

    /**
     * Backspace: clears the last filled slot and shows its empty icon; it does nothing when no
     * slot is filled.
     */
    private void pressKeyRight() {
        if (mPasscodeIndex > 0) {
            mPasscodeIndex--;
            mPasscode[mPasscodeIndex] = -1;
            mPasscodeIcons[mPasscodeIndex].setImageResource(R.drawable.theme1_passcode_5);
        }
    }

    /**
     * Empties every slot and shows the empty icon in each, so the next key fills slot 0 again.
     */
    private void resetPasscode() {
        mPasscodeIndex = 0;

        int cnt = mPasscode.length;
        for (int i = 0; i < cnt; i++) {
            mPasscode[i] = -1;
            mPasscodeIcons[i].setImageResource(R.drawable.theme1_passcode_5);
        }
    }

    private void pressKeyLeft() {
        if (mSetPasscode) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.s_alert_title);
            builder.setMessage(R.string.s_confirm_send_password);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    postPasscode();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.s_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Posts only when the network check passes, the user is logged in and checkPublishPermission
     * returns true. When logged out, this call only starts login and posts nothing. The feed post
     * runs off the main thread under a progress dialog.
     */
    private void postPasscode() {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            if (mFacebookManager.isLogin()) {
                if (mFacebookManager.checkPublishPermission()) {
                    final ProgressDialog dialog = ProgressDialog.show(this,
                            getString(R.string.posting_to_wall), getString(R.string.please_wait));

                    new AsyncTask<Void, Void, SnManager.ResponseError>() {

                        @Override
                        protected SnManager.ResponseError doInBackground(Void... params) {
                            // Builds the message from the passcode saved in preferences and posts
                            // it with Privacy.Self, so the feed entry is visible only to the user.
                            return mFacebookManager.publishMyFeedSync(getString(
                                    R.string.s_forget_password_message,
                                    Preferences.getInstance(PasscodeActivity.this).getPasscode()),
                                    FacebookManager.Privacy.Self);
                        }

                        @Override
                        protected void onPostExecute(SnManager.ResponseError error) {
                            dialog.dismiss();

                            // The returned error object is read for every outcome: OK shows the
                            // confirmation dialog, and any other code goes to the error dialog.
                            if (error.code == SnManager.ErrorCode.OK) {
                                UIUtils.showDialog(PasscodeActivity.this, R.string.s_alert_title,
                                        getString(R.string.s_alert_has_send_password));
                            } else {
                                UIUtils.showErrorDialog(PasscodeActivity.this, error);
                            }
                        }

                    }.execute();
                }
            } else {
                mFacebookManager.login();
            }
        }
    }

    private void pressKey(final int keyCode) {
        // Once all slots are full, further keys are dropped, so a delayed check never sees more
        // than PASSCODE_SIZE digits.
        if (mPasscodeIndex < PASSCODE_SIZE) {
            mPasscode[mPasscodeIndex] = keyCode;
            mPasscodeIcons[mPasscodeIndex].setImageResource(sPasscodeIconResIds[mPasscodeIndex]);
            mPasscodeIndex++;
        } else {
            // The code is already full and its check is posted: later keys do nothing.
            return;
        }

        // The 500 ms delay lets the last filled icon show before processNext checks the code and
        // resets the slots.
        if (mPasscodeIndex == PASSCODE_SIZE) {
            MainThreadUtils.postDelayed(new Runnable() {

                @Override
                public void run() {
                    processNext();
                }
            }, 500);
        }
    }

    /**
     * In set mode the first full entry is stored and the slots are cleared for a second entry. A
     * matching second entry is saved and the screen closes. A mismatch clears only the slots and
     * keeps mOrigPasscode, so the user retries the second entry. In test mode a match returns
     * RESULT_OK, and a miss shows a toast and clears the slots.
     */
    private void processNext() {
        if (mSetPasscode) {
            if (mOrigPasscode == null) {
                mOrigPasscode = getPasscode();
                resetPasscode();
                mPasscodeTitleView.setText(R.string.s_reinput_password);
            } else {
                if (mOrigPasscode.equals(getPasscode())) {
                    // confirmed
                    Preferences.getInstance(this).setPasscode(mOrigPasscode);
                    finish();
                } else {
                    // not match, retry
                    Toast.makeText(this, getString(R.string.s_alert_password_confirm_failed),
                            Toast.LENGTH_LONG).show();
                    resetPasscode();
                }
            }
        } else {
            // test
            if (getPasscode().equals(Preferences.getInstance(this).getPasscode())) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.s_alert_password_wrong), Toast.LENGTH_LONG)
                        .show();
                resetPasscode();
            }
        }
    }

    /**
     * Appends each key code in decimal, so keys 0, 5, 0, 9 give "0509"; this string is what gets
     * stored and compared.
     */
    private String getPasscode() {
        StringBuilder sb = new StringBuilder();

        for (int key : mPasscode) {
            sb.append(key);
        }
        return sb.toString();
    }

    /**
     * These overrides hand activity results and lifecycle events to FacebookManager, which it
     * needs for its login flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFacebookManager.onStart();
    }

    @Override
    protected void onStop() {
        mFacebookManager.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookManager.onSaveInstanceState(outState);
    }
}
