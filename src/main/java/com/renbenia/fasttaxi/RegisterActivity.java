/*
 * Registration screen that checks the email, password, phone and name fields and a terms tick box,
 * then posts them to the registration endpoint on a background thread. The server reply comes back
 * to the main thread through registerDoneHandler. There the progress dialog is dismissed, and the
 * activity either finishes with RESULT_REGISTER_SUCCESS or shows a message and stays open. The
 * tick state lives in isCheckedAgree and survives recreation through the saved instance bundle. On
 * creation, the email field is filled from the first device account whose name looks like an email
 * address.
 */
package com.renbenia.fasttaxi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obdavio.lib.AppCore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity {

    /**
     * Result codes for setResult. Values 1 and 2 differ from the platform's RESULT_OK (-1) and
     * RESULT_CANCELED (0), and leaving with Back instead of cancel yields RESULT_CANCELED, not 2.
     */
    public static int RESULT_REGISTER_SUCCESS = 1;
    public static int RESULT_REGISTER_CANCEL = 2;
    /**
     * The terms tick; confirm refuses to submit while it is false.
     */
    private boolean isCheckedAgree;
    /**
     * Created with the activity on the main thread, so Runnables posted from the worker run on the
     * main thread, where the dialog, toast and finish calls belong.
     */
    private Handler registerDoneHandler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        
        // Bind views to corresponding actions
        if (savedInstanceState != null) {
            // Read back under the same key that onSaveInstanceState writes.
            isCheckedAgree = savedInstanceState.getBoolean("isCheckedAgree");
        } else {
            isCheckedAgree = false;
        }
        
        ImageButton agreeBtn = (ImageButton)findViewById(R.id.imageButtonAgree);
        // The ImageButton only shows a drawable and holds no checked state of its own, so its
        // image is synced to isCheckedAgree here and on every tap.
        if (isCheckedAgree) {
            agreeBtn.setImageResource(R.drawable.checkbox_checked);
        } else {
            agreeBtn.setImageResource(R.drawable.checkbox);
        }
        
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ImageButton agreeBtn = (ImageButton)view;
                isCheckedAgree = !isCheckedAgree;
                if (isCheckedAgree) {
                    agreeBtn.setImageResource(R.drawable.checkbox_checked);
                } else {
                    agreeBtn.setImageResource(R.drawable.checkbox);
                }
            }
            
        });
        
        // Called after setContentView so that findViewById can locate the email field.
        getEmailList();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isCheckedAgree", isCheckedAgree);  
    }
    
    public void cancel(View v) {
        // Gives the caller code 2 before closing.
        setResult(RESULT_REGISTER_CANCEL);
        finish();
    }
    
    /**
     * The checks run in order and stop at the first failure, showing a single toast. For example,
     * a valid email with an empty password reports only no_password.
     */
    public void confirm(final View v) {
        final EditText emailEdit = (EditText)findViewById(R.id.editTextEmail);
        final EditText passwordEdit = (EditText)findViewById(R.id.editTextPassword);
        final EditText contactEdit = (EditText)findViewById(R.id.editTextTele);
        final EditText nameEdit = (EditText)findViewById(R.id.editTextName);
        
        if (!validEmail(emailEdit.getText().toString())) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
        } else if (passwordEdit.getText().length() == 0) {
            Toast.makeText(this, R.string.no_password, Toast.LENGTH_SHORT).show();
        } else if (contactEdit.getText().length() == 0) {
            Toast.makeText(this, R.string.invalid_contact, Toast.LENGTH_SHORT).show();
        } else if (contactEdit.getText().length() < 8) {
            Toast.makeText(this, R.string.pattern_phone_wrong, Toast.LENGTH_SHORT).show();
        } else if (nameEdit.getText().length() == 0) {
            Toast.makeText(this, R.string.no_name, Toast.LENGTH_SHORT).show();
        } else if (!isCheckedAgree) {
            Toast.makeText(this, R.string.read_term, Toast.LENGTH_SHORT).show();
        } else {
            // Checked before the dialog is shown, so without a network nothing is sent and no
            // dialog appears.
            if (!AppCore.isNetworkAvailable(v.getContext())) {
                Toast.makeText(v.getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                // The last two flags make the dialog indeterminate and cancelable. Cancelling it
                // only hides it: the thread keeps running and its result is still posted.
                final ProgressDialog dialog = ProgressDialog.show(v.getContext(), v.getResources().getString(R.string.loading), v.getResources().getString(R.string.loading_wait), true, true);
                // The HTTP post runs on a worker thread because network calls are not allowed on
                // the main thread.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Submit the registration form
                        final List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
                        // The final EditText references captured from confirm are read here on the
                        // worker thread when the request is built.
                        parameterList.add(new BasicNameValuePair("email",emailEdit.getText().toString()));
                        parameterList.add(new BasicNameValuePair("password", passwordEdit.getText().toString()));
                        parameterList.add(new BasicNameValuePair("tel",contactEdit.getText().toString()));
                        parameterList.add(new BasicNameValuePair("name", nameEdit.getText().toString()));
                        // Only an exact reply of "1" counts as success; any other reply takes the
                        // branch that reports the address as already used.
                        if (AppCore.getHTTPPostContent("https://cab-booking.example/app/register.php", parameterList).equals("1")) {                     
                            registerDoneHandler.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    // Guarded because the dialog may already be dismissed or its
                                    // window gone; the exception is only printed so the result
                                    // handling still runs.
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The result is set before finish so that the caller receives
                                    // code 1.
                                    setResult(RESULT_REGISTER_SUCCESS);
                                    Toast.makeText(v.getContext(), R.string.register_sent, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                
                            });
                        } else {
                            registerDoneHandler.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // No result is set and the activity stays open, so the user
                                    // can change the details and confirm again.
                                    Toast.makeText(v.getContext(), R.string.register_used_name, Toast.LENGTH_SHORT).show();
                                }
                                
                            });
                        }
                    }
                }).start();
            }
        }
    }
    
    /**
     * matches() requires the whole string to fit the platform EMAIL_ADDRESS pattern, so
     * surrounding spaces make it fail.
     */
    private boolean validEmail(String email) {
        final Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }
    
    /**
     * Opens ContactUsActivity with the terms page address under the "url" extra.
     */
    public void termWebView(View v) {
        final Intent intent = new Intent(v.getContext(), ContactUsActivity.class);
        final Bundle extraBundle = new Bundle();
        extraBundle.putString("url", "https://cab-booking.example/terms_and_conditions.php");
        intent.putExtras(extraBundle);
        startActivity(intent);
    }
    
    /**
     * AccountManager returns the device accounts, and break stops at the first one whose name fits
     * the email pattern. If none matches, the field is left as the layout set it.
     */
    private void getEmailList() {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern. matcher(account.name).matches()) {
                final String possibleEmail = account.name;
                final EditText emailEdit = (EditText)findViewById(R.id.editTextEmail);
                emailEdit.setText(possibleEmail);
                break;
            }
        }
    }
    
}
