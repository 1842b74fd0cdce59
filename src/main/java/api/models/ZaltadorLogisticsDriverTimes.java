/*
 * Holds four timing figures, and the names listed by getFields match the four float field names
 * one to one.
 */
package api.models;

public class ZaltadorLogisticsDriverTimes extends ZaltadorLogisticsBaseModel {
	
	float responseTime;
	float transitTime;
	float transactionTime;
	float deliveryTime;
	
	public float getResponseTime() {
		return responseTime;
	}
	public float getTransitTime() {
		return transitTime;
	}
	public float getTransactionTime() {
		return transactionTime;
	}
	public float getDeliveryTime() {
		return deliveryTime;
	}
	
	public static String getFields() {
		return "responseTime,transitTime,transactionTime,deliveryTime"; 
	}
}
