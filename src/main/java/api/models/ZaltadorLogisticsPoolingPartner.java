/*
 * Groups the id, name and phone of a pooling partner. ZaltadorLogisticsPoolDish.getPoolingPartner
 * creates each one from its own delivery-person fields, any of which may be null.
 */
package api.models;

public class ZaltadorLogisticsPoolingPartner extends ZaltadorLogisticsBaseModel {
	
	String delivery_person_id;
	String delivery_person_name;
	String delivery_person_tel;
	
	public ZaltadorLogisticsPoolingPartner(String delivery_person_id, String delivery_person_name, String delivery_person_tel) {
		super();
		this.delivery_person_id = delivery_person_id;
		this.delivery_person_name = delivery_person_name;
		this.delivery_person_tel = delivery_person_tel;
	}

	public String getPoolingPartnerId() {
		return delivery_person_id;
	}

	public String getPoolingPartnerName() {
		return delivery_person_name;
	}

	public String getPoolingPartnerPhone() {
		return delivery_person_tel;
	}
}
