/*
 * Holds one stock record and its list of dish stock entries, with the nested field string that
 * requests them.
 */
package api.models;

public class ZaltadorLogisticsStock extends ZaltadorLogisticsBaseModel {
	
	String id;
	ZaltadorLogisticsStockDish[] today_stocks;
	
  public ZaltadorLogisticsStockDish[] getStock() {
    return today_stocks;
  }
	
  public static String getFields() {
    return "id,{today_stocks:[" + ZaltadorLogisticsStockDish.getFields() + "]}"; 
  }

	
}
