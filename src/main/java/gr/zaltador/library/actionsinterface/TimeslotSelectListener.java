package gr.zaltador.library.actionsinterface;

import api.models.ZaltadorTimeslot;

/************************************************************
 *
 * INTERFACE FOR CALLBACKS WHEN SELECTING SCHEDULED TIMES
 *
 ************************************************************/

public interface TimeslotSelectListener {

    /**
     * The ASAP choice has its own callbacks, apart from timeslots, which arrive as ZaltadorTimeslot.
     */
    void onAsapSelected();

    /**
     * An unavailable entry can only be focused; there is no selection callback for it.
     */
    void onUnavailableFocused();

    void onAsapFocused();

    void onTimeslotFocused(ZaltadorTimeslot timeslot);

    void onTimeslotSelected(ZaltadorTimeslot timeslot);
}
