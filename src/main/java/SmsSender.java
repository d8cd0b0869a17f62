import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    static int threshold = 15;
    static int batchSize = 8;

    public static void sendSms(String text, String address) {
        MessageConnection connection = null;
        // The same prefixed string is both the URL that Connector.open takes and the address set
        // on the message.
        address = new StringBuffer("sms://").append(address).toString();
        try {
            MessageConnection connection1 = (MessageConnection)Connector.open(address);
            TextMessage textMessage;
            ((Message)(textMessage = (TextMessage)(connection = connection1).newMessage("text"))).setAddress(address);
            textMessage.setPayloadText(text);
            connection1.send(textMessage);
        } catch(Exception e) {
            MainCanvas.enqueueDialog(-1, 1, (new StringBuffer("充值失败，请手动编辑短信")).append(MainCanvas.userName).append("发送到").append(MainCanvas.password).toString(), -1);
        } finally {
            // The close runs after success and after failure alike, and an error while closing is
            // only printed.
            try {
                connection.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
