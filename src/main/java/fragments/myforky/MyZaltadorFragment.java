/*
 * Shows a pull-to-refresh screen that asks the server for the user's data through
 * Data.getApi().getMyZaltador. The request runs each time the fragment starts and each time the
 * user swipes down. onCreateView must run first, because it stores the SwipeRefreshLayout that
 * onRefresh and the response callbacks switch on and off. The response data goes to the base
 * handler unchanged.
 */
package fragments.myforky;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;

import dialogues.OrderView;

import fragments.BaseFragment;

import global.Analytics;
import global.Data;

import gr.zaltador.library.R;

public class MyZaltadorFragment extends BaseFragment implements OrderView.OrderViewActions, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ZALTADOR_MyZaltador";

    private SwipeRefreshLayout mRefreshLayout;
    private LayoutInflater layoutInflater;

    public MyZaltadorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_myforky, container, false);

        mRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.currentorder_swipe_container);
        // Registers this fragment as the swipe listener, so a downward swipe calls onRefresh
        // below.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.grey_stroke);

        this.layoutInflater = inflater;

        return fragmentView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, so the data is reloaded and
        // the visit is tracked each time.
        getMyZaltadorFromServer();
        Analytics.trackIntercom("visited My Zaltador screen");
    }

    @Override
    public int getActionBarTitle() {
        return R.string.myforky_title;
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

    @Override
    public int getActionBarRightImageResource() {
        return -1;
    }

    @Override
    public void onActionBarRightClick() {
    }

    @Override
    public String getScreenName() {
        return "current order";
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        getMyZaltadorFromServer();
    }

    @Override
    public float getTotalWithPromo() {
        return 0;
    }

    /**
     * The spinner is cleared in both onFailure and onCompleted, while onSuccess only hands the
     * data to the base handler.
     */
    private void getMyZaltadorFromServer() {
        Data.getApi().getMyZaltador(new ZaltadorApiResponseHandler(false) {
            @Override
            public void onSuccess(ZaltadorModelInterface data) {
                super.onSuccess(data);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                mRefreshLayout.setRefreshing(false);
            }
        });
    }
}
