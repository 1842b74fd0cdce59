/*
 * Referral screen with a share button and a link to the referral terms. Sharing builds a
 * plain-text send intent whose body holds a registration link carrying the current user's id, then
 * opens the system chooser. The terms link asks the host, as ReferralActions, to open the terms
 * screen.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import global.Analytics;
import global.Data;

import gr.zaltador.library.R;

public class Referral extends BaseFragment implements View.OnClickListener{

    private static final String TAG = "Referral";
    /**
     * Implemented by the host activity to navigate to the referral terms screen.
     */
    public interface ReferralActions{
        void goToReferralTermsOfUse();
    }

    TextView mMoreInfo;
    Button mShareButton;

    @Override
    public int getActionBarTitle() {
        return R.string.referral_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.referral, null);

        mMoreInfo = (TextView) v.findViewById(R.id.referral_moreInfo);
        mShareButton = (Button) v.findViewById(R.id.referral_share);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        mMoreInfo.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.referral_share){

            // The share text template's "$1" is replaced by a registration link with the id from
            // Data.getUser() as the invitedBy query value, e.g. user id 42 yields a link ending in
            // invitedBy=42.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // share plain text content
            shareIntent.setType("text/plain");

            // Add data to the intent, the receiving app will decide what to do with it.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getStringResource(R.string.referral_shareText).replace("$1","https://www.app.example/register/?invitedBy=" + Data.getUser().getId()));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getStringResource(R.string.referral_shareSubject));
            shareIntent.putExtra(Intent.EXTRA_TITLE, getStringResource(R.string.referral_shareSubject));

            // createChooser makes the system show an app picker each time; the share event is
            // tracked as soon as the chooser is launched, not when the user actually shares.
            startActivity(Intent.createChooser(shareIntent, getStringResource(R.string.referral_shareTitle)));

            Analytics.trackFirebaseShareOpened();

        }else if(v.getId() == R.id.referral_moreInfo){
            // The host is cast only while the fragment still has an activity.
            if(getBaseActivity() != null)
                ((ReferralActions)getBaseActivity()).goToReferralTermsOfUse();
        }



    }


    /**
     * Returning true tells the base fragment that this screen uses the menu.
     */
    @Override
    public boolean hasMenu(){
        return true;
    }

    @Override
    public String getScreenName(){
        return "referral";
    }
}
