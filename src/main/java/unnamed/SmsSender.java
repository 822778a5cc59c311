package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements SmsService
{
  public final boolean sendSms(String number, String message)
  {
    MessageConnection c = null;
    try
    {
      c = (MessageConnection)Connector.open("sms://" + number);
      TextMessage textMsg = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
      textMsg.setPayloadText(message);
      c.send(textMsg);
      // The connection is closed on success, and also when an exception occurs; the exception is
      // logged with the number and message, and false is returned.
      c.close();
      return true;
    } catch (Exception e) { MORANGE.log("sendSms: " + e + " " + number + " " + message); try { c.close(); } catch (Exception ignored) {} return false; }
  }
}
