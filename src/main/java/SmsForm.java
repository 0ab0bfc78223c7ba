import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text as SMS to a number.
 */
final class SmsForm extends Form {

    private TextField numberField;
    private TextField textField;

    SmsForm(TRVok1 midlet) {
        super("SMS");
        numberField = new TextField("Nummer", "", 20, TextField.PHONENUMBER);
        textField = new TextField("Text", "", 160, TextField.ANY);
        append(numberField);
        append(textField);
        addCommand(TRVok1.okCommand);
        addCommand(TRVok1.backCommand);
        setCommandListener(midlet);
    }

    /**
     * Returns what happened, for the "send SMS" alert.
     */
    final String sendSms() {
        try {
            MessageConnection conn =
                (MessageConnection) Connector.open("sms://" + numberField.getString());
            TextMessage message =
                (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(textField.getString());
            conn.send(message);
            conn.close();
            return "SMS an " + numberField.getString() + " gesendet";
        }
        catch (Exception e) {
            // Any failure, from opening to sending, is turned into this message instead of being
            // thrown.
            return "Fehler: " + e.toString();
        }
    }
}
