/*
 * Shows the app's About screen and turns its buttons into contact actions: email, SMS, dialer,
 * WhatsApp and Facebook intents, most of which carry a prefilled message built from
 * LoginActivity's static organisation and user names, the version label and Build fields.
 * onCreateView inflates the layout, looks up every view into fields and attaches listeners; the
 * private helpers run later from those listeners and read the same fields. Expandable sections
 * (version history, terms, privacy text, extra about text) are shown or hidden by switching
 * visibility. After a section opens, a delayed scroll on the ScrollView runs so it moves once the
 * new content has been laid out.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.R;

/**
 * Every view field is assigned in onCreateView; the listeners and helpers assume that has already
 * run.
 */
public class About extends Fragment {
    ImageView logo;
    ScrollView sv;
    ImageButton emailus, callus, sms, whatsappBtn, facebookBtn;
    TextView versiontxt,versionHistory,versionHistoryDes,gotoTop;
    TextView termstxt, termsfulltxt;
    TextView featureReqTxt;
    TextView privacy1, privacy2, privacy3, privacyShort, readmorePrivacy;
    TextView aboutDesMore, readnoreAbout;
    /**
     * Set in onCreateView and appended to the message bodies; before that it is null and would
     * appear as "null".
     */
    String version=null;

    /**
     * Used by getFacebookPageURL, as the web address and inside the app deep link.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/example.page";
    public static String FACEBOOK_PAGE_ID = "example.page";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application context is not an Activity, so the logo click must add
        // FLAG_ACTIVITY_NEW_TASK to start a browser with it.
        final Context context=getActivity().getApplicationContext();
        View v= inflater.inflate(R.layout.fragment_about, container, false);

        sv=(ScrollView)v.findViewById(R.id.about_scroll);

        // The displayed label is also appended to every support message, so changing it changes
        // those messages too.
        version="App Version : 1.8";
        versiontxt= (TextView) v.findViewById(R.id.versiontxt);
        versiontxt.setText(version);
        versiontxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                viewVersionHistory();
            }
        });
        versionHistory=(TextView)v.findViewById(R.id.version_history_heading);
        versionHistoryDes=(TextView)v.findViewById(R.id.version_history_des);
        gotoTop=(TextView)v.findViewById(R.id.go_to_top);
        gotoTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                hideVersionHistory();
            }
        });
        logo= (ImageView) v.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // NEW_TASK is required by the non-Activity context; NO_HISTORY keeps the browser
                // out of the back stack, and MULTIPLE_TASK with NEW_DOCUMENT open it as a separate
                // task.
                Uri uri = Uri.parse("http://company.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                    }
                }

            }
        });
        emailus= (ImageButton) v.findViewById(R.id.emailus_btn);
        emailus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses; the recipient comes from the email string resource.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",getResources().getString(R.string.email), null));
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pipeline Map : "+ LoginActivity.orgName);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getDeviceDetails());
                startActivity(Intent.createChooser(intent, "Send email"));
            }
        });
        callus= (ImageButton) v.findViewById(R.id.call_btn);
        callus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callUsClicked();
            }

        });
        sms= (ImageButton) v.findViewById(R.id.sms_btn);
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "sms_body" extra carries the prefilled text to the messaging app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "smsto",getResources().getString(R.string.phone), null));
                intent.putExtra("sms_body",getDeviceDetails());
                startActivity(Intent.createChooser(intent, "Send SMS"));
            }
        });
        whatsappBtn = (ImageButton) v.findViewById(R.id.whatsapp_btn);
        whatsappBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whatsappClicked();
            }
        });
        facebookBtn = (ImageButton) v.findViewById(R.id.facebook_btn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookClicked();
            }
        });
        termstxt= (TextView) v.findViewById(R.id.termstxt);
        termstxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                // Clicking toggles the full terms. Opening waits 200 ms before scrolling 300 px so
                // the newly visible text has been measured.
                if(termsfulltxt.getVisibility()==View.VISIBLE){
                    termsfulltxt.setVisibility(View.GONE);
                }
                else{
                    termsfulltxt.setVisibility(View.VISIBLE);
                    sv.postDelayed(new Runnable() {
                        public void run() {
                            sv.smoothScrollBy(0, 300);
                        }
                    }, 200);
                }
            }
        });

        // Assigned after the termstxt listener is registered; that is fine because the listener
        // reads the field only when clicked.
        termsfulltxt= (TextView) v.findViewById(R.id.termsfulltxt);
        // LinkMovementMethod makes links inside the terms text clickable.
        termsfulltxt.setMovementMethod(LinkMovementMethod.getInstance());

        featureReqTxt = (TextView)v.findViewById(R.id.feature_req_txt);
        featureReqTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",getResources().getString(R.string.email), null));
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pipeline Map Feature Request : "+ LoginActivity.orgName);
                // The feature request body uses getUserDetails, which omits the manufacturer,
                // device and Android fields.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getUserDetails());
                startActivity(Intent.createChooser(intent, "Send email"));
            }
        });

        privacy1=(TextView)v.findViewById(R.id.privacy_policy1);
        privacy2=(TextView)v.findViewById(R.id.privacy_policy2);
        privacy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                goToGooglePrivacy();
            }
        });
        privacy3=(TextView)v.findViewById(R.id.privacy_policy3);
        readmorePrivacy=(TextView)v.findViewById(R.id.read_more);
        readmorePrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                togglePrivacyVisibility();
            }
        });

        aboutDesMore=(TextView)v.findViewById(R.id.aboutdesmore);
        readnoreAbout=(TextView)v.findViewById(R.id.readmore_about);
        readnoreAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.list_item_animation));
                toggleAboutVisibility();
            }
        });
        return v;
    }

    private void whatsappClicked() {
        try{
            Intent to_whatsapps = new Intent(Intent.ACTION_MAIN);
            to_whatsapps.setComponent(new ComponentName("com.whatsapp","com.whatsapp.Conversation"));
            to_whatsapps.setAction(Intent.ACTION_SEND);
            to_whatsapps.setType("text/plain");
            to_whatsapps.putExtra(Intent.EXTRA_TEXT, getDeviceDetails());
            to_whatsapps.putExtra("jid",getResources().getString(R.string.whatsapp_phone)+"@s.whatsapp.net");
            to_whatsapps.setPackage("com.whatsapp");
            startActivity(to_whatsapps);

        }
        catch(Exception e){
            Log.d("LoginActivity",e.toString());
            Toast.makeText(getActivity(),getResources().getString(R.string.whatsapp_not_found),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens whatever link getFacebookPageURL chooses; any failure is only logged, with no message
     * to the user.
     */
    private void facebookClicked(){
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getFacebookPageURL(getActivity())));
            startActivity(browserIntent);

        }
        catch(Exception e){
            Log.d("LoginActivity", e.toString());
        }
    }
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * The 200 ms delay lets the history views lay out before fullScroll moves to the bottom where
     * they sit.
     */
    private void viewVersionHistory() {
        versionHistory.setVisibility(View.VISIBLE);
        versionHistoryDes.setVisibility(View.VISIBLE);
        sv.postDelayed(new Runnable() {
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        }, 200);

    }

    /**
     * The views are hidden first, then a 400 ms delay lets the shorter layout settle before
     * scrolling back to the top.
     */
    private void hideVersionHistory() {
        versionHistory.setVisibility(View.GONE);
        versionHistoryDes.setVisibility(View.GONE);
        sv.postDelayed(new Runnable() {
            public void run() {
                sv.smoothScrollTo(0, 0);
            }
        }, 400);
    }

    /**
     * privacy1's visibility stands for all three paragraphs, which are always switched together;
     * the link text swaps between read_more and read_less to match.
     */
    private void togglePrivacyVisibility() {
        if(privacy1.getVisibility()==View.VISIBLE){
            privacy1.setVisibility(View.GONE);
            privacy2.setVisibility(View.GONE);
            privacy3.setVisibility(View.GONE);
            readmorePrivacy.setText(getResources().getString(R.string.read_more));

        }
        else{
            privacy1.setVisibility(View.VISIBLE);
            privacy2.setVisibility(View.VISIBLE);
            privacy3.setVisibility(View.VISIBLE);
            readmorePrivacy.setText(getResources().getString(R.string.read_less));
            sv.postDelayed(new Runnable() {
                public void run() {
                    sv.smoothScrollBy(0, 300);
                }
            }, 200);
        }

    }

    /**
     * The collapsed label is the clientele string, not read_more, so the two states show clientele
     * and read_less.
     */
    private void toggleAboutVisibility() {
        if(aboutDesMore.getVisibility()==View.VISIBLE){
            aboutDesMore.setVisibility(View.GONE);
            readnoreAbout.setText(getResources().getText(R.string.clientele));

        }
        else{
            aboutDesMore.setVisibility(View.VISIBLE);
            readnoreAbout.setText(getResources().getText(R.string.read_less));
        }

    }

    //open privacy policy link
    private void goToGooglePrivacy() {
        // The URL comes from the privacy_policy_des2 string resource. The same flags as the logo
        // link are used; without a browser the stack trace is printed and nothing opens.
        Uri uri = Uri.parse(getResources().getString(R.string.privacy_policy_des2));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks for confirmation before dialing. ACTION_DIAL only opens the dialer with the number
     * filled in, so no call permission is needed; Cancel just dismisses the dialog.
     */
    private void callUsClicked(){

        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.note))
                .setMessage(getResources().getString(R.string.telephonic_support_msg))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.phone)));
                        startActivity(intent);
                    }})
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();

    }
    /**
     * Builds the prefilled body: a placeholder line and blank lines for the user's text, then
     * organisation, username, version label, manufacturer, device, hardware, and Android release
     * with API level. The last line has no trailing newline.
     */
    private String getDeviceDetails(){
        String details="Enter text here...\n\n\n";
        details=details+ "Organization : "+ LoginActivity.orgName+"\n";
        details=details+ "Username : "+ LoginActivity.userName+"\n";
        details=details+version+"\n";
        details=details+ "Manufacturer : "+Build.MANUFACTURER+"\n";
        details=details+ "Device : "+Build.DEVICE+"\n";
        details=details+ "Hardware : "+Build.HARDWARE+"\n";
        details=details+ "Android : "+Build.VERSION.RELEASE+" API : "+Build.VERSION.SDK_INT;
        return details;

    }
    /**
     * Same header as getDeviceDetails but stops after the version label, with no hardware or
     * Android details.
     */
    private String getUserDetails(){
        String details="Enter text here...\n\n\n";
        details=details+ "Organization : "+ LoginActivity.orgName+"\n";
        details=details+ "Username : "+ LoginActivity.userName+"\n";
        details=details+version;
        return details;

    }
}
