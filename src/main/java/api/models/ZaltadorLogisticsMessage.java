/*
 * Holds a text sent to a driver, classified as a message or a question by its type string, and
 * identified by id and type.
 */
package api.models;

public class ZaltadorLogisticsMessage extends ZaltadorLogisticsBaseModel {
	private static final String TYPE_QUESTION = "QUESTION";
	private static final String TYPE_MESSAGE = "MESSAGE";
    
    String type;
    String id;
    String body;

    public String getId() {
		return id;
	}
    
    public String getMessageText() {
        return body;
    }

    public boolean isMessage() {
        return TYPE_MESSAGE.equalsIgnoreCase(type);
    }
    
    public boolean isQuestion() {
        return TYPE_QUESTION.equalsIgnoreCase(type);
    }
    
    @Override
    public boolean equals(Object o) {
        // body is not compared, so two messages with the same id and type are equal even if their
        // text differs. type is matched case-sensitively here, although isMessage and isQuestion
        // ignore case.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltadorLogisticsMessage message = (ZaltadorLogisticsMessage) o;

        if (id != null ? !id.equals(message.id) : message.id != null) return false;
        if (type != null ? !type.equals(message.type) : message.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal messages hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
