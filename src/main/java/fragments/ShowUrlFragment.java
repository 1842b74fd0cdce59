/*
 * Generic screen that shows a web page whose title resource and URL are supplied through setup.
 * onStart loads the URL into the WebView. The action-bar back button and the system back button
 * both go through one back method.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import global.Analytics;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

public class ShowUrlFragment extends BaseFragment implements BaseActivity.OnBackPressedListener{

    private int mTitleResource;
    private String mUrl;
    private WebView mWebview;

    LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_showurl,null);
        mWebview = (WebView) v.findViewById(R.id.showurl_webview);


        return v;
    }

    @Override
    public void onStart(){
        super.onStart();

        if(mWebview != null){
            mWebview.loadUrl(mUrl);
        }

        Analytics.trackIntercom("visited show url screen");
    }

    /**
     * Must be called before the fragment starts: onStart loads mUrl and getActionBarTitle returns
     * mTitleResource, which stay null and 0 until set.
     */
    public void setup(int titleResource, String url){
        mTitleResource = titleResource;
        mUrl = url;
    }

    @Override
    public int getActionBarRightTextResource(){
        // -1 is returned here in place of a string resource id for the right button.
        return -1;
    }

    @Override
    public int getActionBarLeftTextResource(){
        return R.string.back;
    }

    @Override
    public int getActionBarTitle(){
        return mTitleResource;
    }

    @Override
    public void onActionBarLeftClick(){
        back();
    }

    @Override
    public void onBackPressed(){
        back();
    }

    /**
     * When the host is a BaseActivity, the activity's back handling runs through
     * onBackPressedWithoutOverride; any other host falls back to the fragment's goBack.
     */
    private void back(){
        if(getBaseActivity() instanceof BaseActivity) {
            ((BaseActivity)getBaseActivity()).onBackPressedWithoutOverride();
        }else
            goBack();
    }

    @Override
    public String getScreenName(){
        return "show url";
    }


}
