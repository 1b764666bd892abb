/*
 * Shows an about screen with the app version, a tappable support email address that opens an email
 * chooser, and an OK button that closes the screen. Before base setup runs, onCreate copies an
 * optional finishIfScreenSleep flag from the launching intent into the inherited field.
 */
package com.veltaza.passbook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltaza.passbook.R;

public class About extends BaseActivity implements View.OnClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no extras, getExtras returns null; the resulting exception is swallowed, so the
        // inherited value stays as it was.
        try{
            if(getIntent().getExtras().containsKey("finishIfScreenSleep")){
                this.finishIfScreenSleep = getIntent().getExtras().getBoolean("finishIfScreenSleep");
            }
        }
        catch (Exception e){

        }

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);

        TextView vText = (TextView) findViewById(R.id.tv_about_version);
        try {
            String version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            vText.setText(getString(R.string.app_version_string) + " " + version);
        } catch (Exception e) {
            vText.setText("");
        }

        TextView email = (TextView) findViewById(R.id.tv_email);
        SpannableString spanString = new SpannableString(
                this.getString(R.string.app_email));
        // The span covers the whole email string, so a tap anywhere on it starts the send intent.
        // Failures such as having no email app are swallowed.
        spanString.setSpan(new ClickableSpan() {

            public void onClick(View widget) {
                try{
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Password Saver");
                    startActivity(Intent.createChooser(emailIntent, "Select email application."));
                }
                catch(Exception e){
                }
            }
        }, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        email.setText(spanString);
        email.setMovementMethod(LinkMovementMethod.getInstance());
        ((Button) findViewById(R.id.button_about_ok)).setOnClickListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void onClick(View v){
        this.finish();
    }
}
