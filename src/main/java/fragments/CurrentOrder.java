/*
 * Shows the customer's current order: a summary table, the delivery address, a status view and a
 * charity line, with pull-to-refresh. The host activity must implement CongratsActions, which
 * supplies the order, receives refreshed ones and handles chat and leaving the screen. onStart
 * takes the order from the host and builds the UI. If there is no order or it has no delivery
 * point, onStart asks the host to proceed and builds nothing. A refresh fetches the order from the
 * API and hands it to the host, and refreshOrder then reads it back from the host to update the
 * status.
 */
package fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorOrder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dialogues.OrderView;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

import gr.zaltador.library.R;

import orderui.OrderStatus;
import orderui.OrderStatusView;

public class CurrentOrder extends BaseFragment
        implements OrderView.OrderViewActions, SwipeRefreshLayout.OnRefreshListener{

    private final static String TAG = "ZALTADOR_CurrentOrder";

    Marker customerMarker, driverMarker;
    LatLng driverPoint, deliveryPoint;
    /**
     * Both ETAs are in minutes, and zero stands for not yet set; onStart fills each of them only
     * once.
     */
    int eta = 0;
    int initialEta = 0;
    String status ="PENDING", oldStatus = status;
    LayoutInflater layoutInflater;
    String channelName;
    private SwipeRefreshLayout mRefreshLayout;

    ZaltadorOrder currentOrder;
    LinearLayout mOrderSummaryTable;
    RelativeLayout mCharityLayout;
    TextView mCharityText;
    OrderView mOrderView;
    private TextView mAddressText;
    private OrderStatusView mOrderStatusView;
    GoogleMap mMap;
    private boolean hasPlayServices = true;

    /************************************************
     *
     * INTERFACE
     *
     *************************************************/

    public interface CongratsActions{
        /**
         * The fragment casts its host to this interface in onStart, in the chat button and during
         * refresh, so a host that does not implement it fails with ClassCastException.
         */
        ZaltadorOrder getCurrentOrder();
        void setCurrentOrder(ZaltadorOrder order);
        void sendEmail();
        void startChat();
        void proceed();
    }

    /************************************************
     *
     * OVERRIDES FOR BASE FRAGMENT
     *
     *************************************************/

    @Override
    public String getScreenName() {
        return "current order";
    }

    @Override
    public boolean hasMenu() { return true; }

    @Override
    public int getActionBarTitle() { return R.string.currentOrder_title; }

    @Override
    public int getActionBarRightImageResource() { return -1; }

    /************************************************
     *
     * OVERRIDES FOR SUPPORT FRAGMENT
     *
     *************************************************/


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only views are looked up here; the order content is filled in onStart, which uses the
        // inflater saved below.
        View view = inflater.inflate(R.layout.current_order, container, false);

        mOrderSummaryTable = (LinearLayout) view.findViewById(R.id.currentorder_orderinfo_order);
        mAddressText = (TextView) view.findViewById(R.id.currentorder_address);
        mOrderStatusView = (OrderStatusView) view.findViewById(R.id.currentorder_status);


        TextView chatButton = (TextView) view.findViewById(R.id.currentorder_chat);

        // The chat action is left entirely to the host activity.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CongratsActions)getBaseActivity()).startChat();
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.currentorder_swipe_container);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.grey_stroke);

        mCharityLayout = (RelativeLayout) view.findViewById(R.id.currentorder_charity_layout);
        mCharityText = (TextView) view.findViewById(R.id.currentorder_charity_text);

        layoutInflater = inflater;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        //initialize
        ZaltadorOrder newOrder = ((CongratsActions) getBaseActivity()).getCurrentOrder();
        // The stored order is replaced when there is none yet, or when the host offers a non-null
        // order with a different id. A null from the host keeps the order already shown.
        if (currentOrder == null ||
                (currentOrder != null && newOrder != null && !currentOrder.getId().contentEquals(newOrder.getId()))){
            currentOrder = newOrder;
        }

        // Without a delivery point the address coordinates below cannot be parsed, so the fragment
        // hands control back to the host and skips all UI setup.
        if (currentOrder == null || !currentOrder.hasDeliveryAddressPoint()){
            ((CongratsActions) getBaseActivity()).proceed();
            return;
        }

        // The order's ETA is divided by 60 to give minutes, so 1500 becomes 25. When the order has
        // no positive ETA, the globally stored value is used instead.
        if (initialEta == 0){
            if (currentOrder != null && currentOrder.getEta() > 0)
                initialEta = (int)(currentOrder.getEta() / 60L);
            else
                initialEta = (int)Data.getEta();
        }

        if (eta == 0 && currentOrder != null && currentOrder.getEta() > 0)
            eta = (int)(currentOrder.getEta() / 60L);

        // The coordinates come as strings; Double.parseDouble throws NumberFormatException when a
        // value is not numeric.
        deliveryPoint = new LatLng(
                Double.parseDouble(currentOrder.getDeliveryAddressPoint().getLatitude()),
                Double.parseDouble(currentOrder.getDeliveryAddressPoint().getLongitude()));

        channelName = currentOrder.getUpdateChannel();

        // One OrderView is reused across starts and rebuilt into the summary table each time with
        // the current order.
        if (mOrderView == null) mOrderView = new OrderView();
        mOrderView.setInterface(this);
        mOrderView.createView(layoutInflater, getContext(), mOrderSummaryTable, currentOrder, currentOrder.isPreorder());
        mAddressText.setText(currentOrder.getDeliveryAddress().toString());

        // The API status string is mapped to a status for the status view.
        mOrderStatusView.setOrderStatus(OrderStatus.fromAPIString(currentOrder.getStatus()));

        updateCharityUI();

        Analytics.trackIntercom("visited live order screen");
    }


    /**
     * Posts three status changes on the calling thread's looper, at 2, 4 and 6 seconds: preparing,
     * shipped, then delivered.
     */
    private void startTimer(){
        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOrderStatusView.setOrderStatus(OrderStatus.PREPARING);
            }
        }, 2000);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOrderStatusView.setOrderStatus(OrderStatus.SHIPPED);
            }
        }, 4000);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOrderStatusView.setOrderStatus(OrderStatus.DELIVERED);
            }
        }, 6000);

    }

    @Override
    public float getTotalWithPromo(){
        // This relies on currentOrder having been set in onStart.
        return this.currentOrder.getTransactionMoneyWithPromo();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZaltadorLog.d(TAG, "driverpoint is " + ((driverPoint == null) ? "null" : "ok") + " eta=" + eta + " initialeta=" + initialEta);
    }


    @Override
    public void onPause() {
        super.onPause();

        // The map is cleared and the markers are dropped on pause, so they are created again on
        // the next use.
        if (mMap != null){
            mMap.clear();
        }
        mMap = null;
        customerMarker = null;
        driverMarker = null;

        ZaltadorLog.d(TAG, "Unsubscribed from pubnub channel " + channelName);
    }

    @Override
    public void onActionBarRightClick() {
        if (!hasPlayServices) return;
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared again in onFailure and onCompleted, so it stops whether the
        // request succeeds or fails.
        mRefreshLayout.setRefreshing(true);
        //Get currentOrder and refresh the shown status
        Data.getApi().getCurrentOrder(new ZaltadorApiResponseHandler(false){
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                ((CurrentOrder.CongratsActions)getBaseActivity()).setCurrentOrder((ZaltadorOrder) response);
                // The response is stored in the host first, because refreshOrder reads the order
                // back from the host rather than from the response.
                refreshOrder();
            }

            @Override
            public void onFailure(Throwable error, String body) {
                super.onFailure(error, body);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void refreshOrder() {
        // Not attached yet: onStart takes the host's order once it is.
        if (getBaseActivity() == null) return;
        ZaltadorOrder newOrder = ((CongratsActions) getBaseActivity()).getCurrentOrder();
        // A null order from the host leaves the displayed order and status unchanged.
        if(newOrder != null)
        {
            currentOrder = newOrder;
            mOrderStatusView.setOrderStatus(OrderStatus.fromAPIString(currentOrder.getStatus()));
        }
    }

    private void updateCharityUI(){
        // The amount is taken from a static field on Home; zero hides the charity row, and any
        // other value is formatted into the charity string.
        int charityCents = Home.charityCents;
        if(charityCents != 0)
        {
            mCharityLayout.setVisibility(View.VISIBLE);
            mCharityText.setText(getString(R.string.charity, charityCents));
        }
        else{
            mCharityLayout.setVisibility(View.GONE);
        }
    }
}
