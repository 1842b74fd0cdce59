/*
 * Builds an order summary table inside a caller-supplied LinearLayout. Either createView overload
 * ends in the map-based one, which stores its inputs, counts main-dish portions and calls
 * showOrderTable. showOrderTable clears the layout, adds one row per dish that has portions, then
 * adds a total row. An optional OrderViewActions callback supplies a promotional total; when that
 * total formats differently from the order's cost sum, the sum is shown struck through next to it.
 * The callback is read only while createView runs, so setInterface has to be called before
 * createView for a promotional total to appear.
 */
package dialogues;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.models.ZaltadorDish;
import api.models.ZaltadorOrder;
import api.models.ZaltadorOrderDish;

import global.ZaltadorLog;
import global.Utils;

import gr.zaltador.library.ZaltadorDishMap;
import gr.zaltador.library.R;

public class OrderView {

    private static final String TAG = "ZALTADOR_OrderView";
    ZaltadorDishMap order;
    LinearLayout toPopulate;
    Context context;
    LayoutInflater inflater;
    int mainsChosen;
    OrderViewActions ova;
    /**
     * -1 means there is no promotional total; it stays -1 when no callback is set, and a callback
     * that returns -1 also suppresses the promotional display.
     */
    float totalWithPromo = -1f;
    boolean isPreorder;

    /**
     * Each ordered dish takes its charged cost as its final price before it is mapped to its
     * portion count, so showOrderTable displays that cost instead of recomputing a price.
     */
    public View createView(LayoutInflater inflater, Context context, LinearLayout view, ZaltadorOrder order, boolean isPreorder) {
        ZaltadorDishMap map = new ZaltadorDishMap();
        for (int i = 0; i < order.getDishes().length; i++) {
            ZaltadorOrderDish d = order.getDishes()[i];
            d.getDish().setFinalPrice(d.getCost());
            map.put(d.getDish(), d.getPortions());
        }
        return createView(inflater, context, view, map, isPreorder);
    }

    public View createView(LayoutInflater inflater, Context context, LinearLayout view, ZaltadorDishMap order, boolean isPreorder) {
        this.inflater = inflater;
        this.context = context;
        toPopulate = view;
        this.order = order;
        this.isPreorder = isPreorder;

        // Sums the portions of main dishes only; for example, two mains with 2 and 1 portions and
        // a side with 4 give 3, and preorder rows are priced from this count.
        mainsChosen = 0;
        for (ZaltadorDish dish : this.order.keySet()) {
            if (dish.isMain()) {
                mainsChosen += this.order.get(dish);
            }
        }

        if (ova != null) {
            totalWithPromo = ova.getTotalWithPromo();
        }
        showOrderTable();

        return toPopulate;
    }

    public void setInterface(OrderViewActions actions) {
        ova = actions;
    }

    private void showOrderTable() {
        ZaltadorLog.d(TAG, "showOrderTable");
        if (ova != null) {
            totalWithPromo = ova.getTotalWithPromo();
        }
        View lastView = null;
        double sum = 0;
        RelativeLayout orderrow;

        // Remove all previous views
        toPopulate.removeAllViews();
        // With a null order no dish rows are added and sum stays 0, so only the total row is
        // shown.
        if (order != null) {
            // Populate order rows
            for (ZaltadorDish dish : order.keySet()) {
                // Dishes mapped to zero portions are kept in the map but get no row.
                if (order.get(dish) > 0) {
                    orderrow = (RelativeLayout) inflater.inflate(R.layout.checkout_ordertable_row, null);
                    ((TextView) orderrow.findViewById(R.id.checkout_ordertable_row_portions)).setText(String.valueOf(order.get(dish)) + " x ");
                    ((TextView) orderrow.findViewById(R.id.checkout_ordertable_row_dish)).setText(dish.getName());
                    // A positive final price wins, as set by the ZaltadorOrder overload; otherwise
                    // preorders are priced by the number of main portions and other orders use the
                    // dish cost.
                    float finalPrice = dish.getFinalPrice() > 0 ? dish.getFinalPrice() : (isPreorder ? dish.getPriceAccordingToPortionsCount(mainsChosen) : dish.getCost());
                    ((TextView) orderrow.findViewById(R.id.checkout_ordertable_row_cost)).setText(context.getResources().getString(R.string.dish_price).replace("$1", Utils.getPriceFormatted(finalPrice)));
                    // Keeps the divider of the most recently added row, so after the loop only the
                    // final row's divider is hidden.
                    lastView = orderrow.findViewById(R.id.checkout_ordertable_row_divider);
                    toPopulate.addView(orderrow);
                }
            }

            // Calculate order cost sum
            sum = order.getCostSum();
            // Hide last row divider
            if (lastView != null) {
                lastView.setVisibility(View.GONE);
            }
        }

        // Populate total cost row
        orderrow = (RelativeLayout) inflater.inflate(R.layout.checkout_ordertable_totalrow, null);
        // Prices are compared as formatted strings, so a promotional total that formats the same
        // as the plain sum shows a single total rather than a discount that doesn't appear on
        // screen.
        if (totalWithPromo != -1f && !Utils.getPriceFormatted(sum).contentEquals(Utils.getPriceFormatted(totalWithPromo))) {
            TextView totalCostWithoutPromo = (TextView) orderrow.findViewById(R.id.checkout_ordertable_totalCostWithoutPromo);
            totalCostWithoutPromo.setText(context.getResources().getString(R.string.dish_price).replace("$1", Utils.getPriceFormatted(sum)));
            // ORs in the strike-through flag so that the text's existing paint flags are kept.
            totalCostWithoutPromo.setPaintFlags(totalCostWithoutPromo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) orderrow.findViewById(R.id.checkout_ordertable_totalCost)).setText(context.getResources().getString(R.string.dish_price).replace("$1", Utils.getPriceFormatted(totalWithPromo)));
        } else {
            ((TextView) orderrow.findViewById(R.id.checkout_ordertable_totalCost)).setText(context.getResources().getString(R.string.dish_price).replace("$1", Utils.getPriceFormatted(sum)));
        }
        toPopulate.addView(orderrow);

        // Add background for order table
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground does not exist below JELLY_BEAN, so older devices use
            // setBackgroundDrawable with the same drawable.
            toPopulate.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ordersummary_box));
        } else {
            toPopulate.setBackground(context.getResources().getDrawable(R.drawable.ordersummary_box));
        }
    }

    /**
     * Host callback for the promotional total; any value other than -1 that formats differently
     * from the sum replaces it as the displayed total.
     */
    public interface OrderViewActions {
        float getTotalWithPromo();
    }
}
