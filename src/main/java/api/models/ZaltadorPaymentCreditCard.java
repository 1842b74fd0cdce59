/*
 * Holds a stored payment card and builds what screens show: expiry month and year, a masked card
 * number and an icon resource for the card type. When the separate month or year fields are empty,
 * the getters derive them by parsing expiration_date into a Calendar. equals and hashCode cover
 * every field except expiration_date. getShortExpirationYear may write the derived year into
 * expirationYear, which then changes both.
 */
package api.models;

import android.text.TextUtils;

import gr.zaltador.library.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ZaltadorPaymentCreditCard extends ZaltadorBaseModel {

  /**
   * These are the card type codes read from type; any other code has no icon.
   */
  private static final int CARD_TYPE_VISA = 1;
  private static final int CARD_TYPE_MASTERCARD = 2;
  String bin;
  String last4;
  String maskedNumber;
  String expirationMonth;
  String expirationYear;
  String expirationDate;
  String expiration_date;
  int type;
  String imageUrl;

  String token;

  public String getBin() {
    return bin;
  }

  public String getLast4() {
    return last4;
  }

  public String getMaskedNumber() {
    return maskedNumber;
  }

  public String getExpirationMonth() {
    if (TextUtils.isEmpty(expirationMonth)) {
      Calendar canledarDate = getExpirationDateAsCalendar();
      // Calendar.MONTH is zero-based, hence the +1. The result is not padded, so March gives "3".
      if (canledarDate != null) return String.valueOf(canledarDate.get(Calendar.MONTH) + 1);
    }
    return expirationMonth;
  }

  public String getExpirationYear() {
    // The year comes from the parsed date only when expirationYear is null or empty; a stored
    // value is returned unchanged.
    if (TextUtils.isEmpty(expirationYear) && getExpirationDateAsCalendar() != null) {
      return String.valueOf(getExpirationDateAsCalendar().get(Calendar.YEAR));
    }
    return expirationYear;
  }

  public String getShortExpirationYear() {
    if (TextUtils.isEmpty(expirationYear) && getExpirationDateAsCalendar() != null) {
      // Unlike getExpirationYear, this stores the derived year in the field, so later calls,
      // equals and hashCode all see it.
      expirationYear = String.valueOf(getExpirationDateAsCalendar().get(Calendar.YEAR));
    }
    // A four-digit year keeps its last two digits. Shorter values and null are returned as they
    // are.
    if (expirationYear != null && expirationYear.length() >= 4) {
      return expirationYear.substring(2, 4);
    } else
      return expirationYear;
  }

  public Calendar getExpirationDateAsCalendar() {
    Calendar calendar = Calendar.getInstance();
    // Built on each call, because SimpleDateFormat instances are not thread-safe to share. A
    // missing date or a ParseException yields null.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:m:ssz");
    // A null expiration_date returns before parsing. The Calendar starts at the current time, but
    // every successful parse replaces it.
    if (expiration_date == null) return null;
    try {
      calendar.setTime(dateFormat.parse(expiration_date));
      return calendar;
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }

  public int getCardType() {
    return type;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public int getImageDrawable() {
    if (type == CARD_TYPE_VISA) return R.drawable.credit_card_icon_visa;
    else if (type == CARD_TYPE_MASTERCARD) return R.drawable.credit_card_icon_mastercard;
    // Returns -1 for any type other than the two known codes, so callers must check the result
    // before using it as a resource id.
    return -1;
  }

  public String getToken() {
    return token;
  }

  public String getDisplayNumber() {
    String displayNumber = null;
    // With only last4 "5678" the result is "**** **** **** 5678"; with neither field set, it is
    // null.
    if (!TextUtils.isEmpty(getLast4())) displayNumber = "**** **** **** " + getLast4();

    // When present, maskedNumber replaces the last4 form; it needs at least four characters, or
    // substring throws.
    if (!TextUtils.isEmpty(getMaskedNumber())) {
      int length = getMaskedNumber().length();
      // For example, "1234XXXXXX5678" gives "1234 **** **** **78", keeping the first four and the
      // last two characters.
      displayNumber =
              getMaskedNumber().substring(0, 4) + " **** **** **" + getMaskedNumber().substring(length - 2, length);
    }

    return displayNumber;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from 0 rather than 1, so a card with every field null and type 0 hashes to 0.
    int result = 0;
    result = prime * result + ( ( bin == null ) ? 0 : bin.hashCode() );
    result = prime * result + ( ( last4 == null ) ? 0 : last4.hashCode() );
    result = prime * result + ( ( maskedNumber == null ) ? 0 : maskedNumber.hashCode() );
    result = prime * result + ( ( expirationMonth == null ) ? 0 : expirationMonth.hashCode() );
    result = prime * result + ( ( expirationYear == null ) ? 0 : expirationYear.hashCode() );
    result = prime * result + ( ( expirationDate == null ) ? 0 : expirationDate.hashCode() );
    result = prime * result + type;
    result = prime * result + ( ( imageUrl == null ) ? 0 : imageUrl.hashCode() );
    result = prime * result + ( ( token == null ) ? 0 : token.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass() != obj.getClass() ) return false;
    ZaltadorPaymentCreditCard other = (ZaltadorPaymentCreditCard) obj;
    if ( type != other.type ) return false;
    if ( bin == null ) {
      if ( other.bin != null ) return false;
    } else if ( !bin.equals( other.bin ) ) return false;
    if ( last4 == null ) {
      if ( other.last4 != null ) return false;
    } else if ( !last4.equals( other.last4 ) ) return false;
    if ( maskedNumber == null ) {
      if ( other.maskedNumber != null ) return false;
    } else if ( !maskedNumber.equals( other.maskedNumber ) ) return false;
    if ( expirationMonth == null ) {
      if ( other.expirationMonth != null ) return false;
    } else if ( !expirationMonth.equals( other.expirationMonth ) ) return false;
    if ( expirationYear == null ) {
      if ( other.expirationYear != null ) return false;
    } else if ( !expirationYear.equals( other.expirationYear ) ) return false;
    if ( expirationDate == null ) {
      if ( other.expirationDate != null ) return false;
    } else if ( !expirationDate.equals( other.expirationDate ) ) return false;
    if ( imageUrl == null ) {
      if ( other.imageUrl != null ) return false;
    } else if ( !imageUrl.equals( other.imageUrl ) ) return false;
    if ( token == null ) {
      if ( other.token != null ) return false;
    } else if ( !token.equals( other.token ) ) return false;
    return true;
  }
}
