/*
 * Declares one operation that takes a phone number and message text and returns a boolean.
 */
package unnamed;

public interface SmsService
{
  boolean sendSms(String number, String message);
}
