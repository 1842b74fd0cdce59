/*
 * Holds one driver feedback entry and builds the field string that requests it, nesting the
 * order's feedback-specific field list.
 */
package api.models;

import java.util.Date;

/**
 * Feedback entry; its nested order is requested with ZaltadorOrder's feedback-specific field list.
 */
public class ZaltadorLogisticsDriverFeedback extends ZaltadorLogisticsBaseModel {
  
	int rating;
	String response_text;
	Date created_at;
	
	ZaltadorOrder order;	
	
	public int getRating() {
		return rating;
	}
	public String getResponse_text() {
		return response_text;
	}
	public Date getCreated_at() {
		// Prefers the nested order's creation time, so the entry's own created_at is only returned
		// when no order is present.
		return (order == null ? created_at : order.getOrderCreateTime());
	}
	
	public static String getFields() {
		return "rating,response_text,created_at,{order:[" + ZaltadorOrder.getFieldsForFeedback() + "]}";
	}
}
