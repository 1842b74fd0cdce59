/*
 * Carries a driver's own rating figures alongside best and average ratings, three sets of timing
 * figures and four lists of feedback entries. getFields builds the nested request string by
 * calling each child class's own getFields. As a result, a nested object asks for exactly the
 * field list its class declares.
 */
package api.models;

public class ZaltadorLogisticsDriverPerformanceResponse extends ZaltadorLogisticsBaseModel {

	float bestrating;
	float avgrating;
	float myrating;
	int mynrofratings;
	ZaltadorLogisticsDriverFeedback[] detailedfeedback;

	ZaltadorLogisticsDriverTimes mytimes;
	ZaltadorLogisticsDriverTimes alltimes;
	ZaltadorLogisticsDriverTimes besttimes;

	ZaltadorLogisticsDriverFeedback[] adminfeedback;
	ZaltadorLogisticsDriverFeedback[] adminwarnings;
	ZaltadorLogisticsDriverFeedback[] adminnotes;
	
	public float getBestrating() {
		return bestrating;
	}
	public float getAvgrating() {
		return avgrating;
	}
	public float getMyrating() {
		return myrating;
	}
	public int getMynrofratings() {
		return mynrofratings;
	}
	public ZaltadorLogisticsDriverFeedback[] getDetailedfeedback() {
		return detailedfeedback;
	}
	public ZaltadorLogisticsDriverTimes getMytimes() {
		return mytimes;
	}
	public ZaltadorLogisticsDriverTimes getAlltimes() {
		return alltimes;
	}
	public ZaltadorLogisticsDriverTimes getBesttimes() {
		return besttimes;
	}
	public ZaltadorLogisticsDriverFeedback[] getAdminfeedback() {
		return adminfeedback;
	}
	
  public ZaltadorLogisticsDriverFeedback[] getAdminwarnings() {
   return adminwarnings;
  }
  
	public ZaltadorLogisticsDriverFeedback[] getAdminnotes() {
     return adminnotes;
    }
  
	public static String getFields() {
		// Each nested object or array is written as {name:[child fields]}. The three times objects
		// share one child list and the four feedback arrays share another, so adding a field to
		// ZaltadorLogisticsDriverTimes or ZaltadorLogisticsDriverFeedback adds it to every
		// matching nested request here.
		return "bestrating,avgrating,myrating,mynrofratings,{detailedfeedback:[" + ZaltadorLogisticsDriverFeedback.getFields() + "]}," +
				"{mytimes:[" + ZaltadorLogisticsDriverTimes.getFields() + "]},{alltimes:[" + ZaltadorLogisticsDriverTimes.getFields() + "]},{besttimes:[" + ZaltadorLogisticsDriverTimes.getFields() + "]}" +
				",{adminfeedback:[" + ZaltadorLogisticsDriverFeedback.getFields() + "]}"+
				",{adminwarnings:[" + ZaltadorLogisticsDriverFeedback.getFields() + "]}"+
				",{adminnotes:[" + ZaltadorLogisticsDriverFeedback.getFields() + "]}";
	}

}
