/*
 * Gets account credentials in the background. If the app already has both a username and a
 * password, it only shows them and logs in. Otherwise it POSTs a form to /register5 and reads r=,
 * e= and p= lines from the reply. On status 0 it saves the new credentials to settings, then shows
 * them and logs in. Any error clears the status and shows a connection message.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/**
 * Background registration task.
 */
public final class RegisterTask implements Runnable
{
    /**
     * Shows the current username and password, waits 500 ms, then starts auto login; an
     * interrupted sleep is ignored.
     */
    private static void showCredentialsNotice()
    {
        IoUtil.showNotice(BaseScreen.app.mainScreen,
                 new StringBuffer().append(Strings.get("Please take note"))
                                   .append(":\n")
                                   .append(Strings.get("Username"))
                                   .append(": ").append(MORANGE.instance.getUsername()).append("\n")
                                   .append(Strings.get("Password"))
                                   .append(": ").append(MORANGE.instance.password)
                                   .toString(),
                 true, 1);
        
        try
        {
            Thread.sleep(500);
        }
        catch (Exception e) {}
        MORANGE.instance.autoLogin(true);
    }

    public final void run()
    {
        MORANGE app;
        // When both a username and a password are already set, registration is skipped.
        if (!StringUtil.isEmpty((app = MORANGE.instance).username)
         && !StringUtil.isEmpty(app.password))
        {
            showCredentialsNotice();
            return;
        }
        BaseScreen.app.mainScreen.setStatusText(new StringBuffer().append(Strings.get("Initializing"))
                              .append("... ").toString());
        String method = "gen";
        
        try
        {
            String loc = HttpClient.buildUrl("/register5");
            HttpClient http = new HttpClient();

            // Build register request
            StringBuffer b = new StringBuffer();
            // Form fields: a is the method, l the language, p a fixed value, and d the domain
            // suffix (or the default suffix when that is empty). t is added only when an install
            // token exists.
            b.append("a=").append(method).append("&");
            b.append("l=").append(StringUtil.language).append("&");
            b.append("p=").append("m.").append("&");
            b.append("d=").append(StringUtil.urlEncode(StringUtil.orDefault(app.domainSuffix, Strings.defaultSuffix)));

            if (!StringUtil.isEmpty(MORANGE.instance.installToken)) {
                b.append("&t=").append(StringUtil.urlEncode(MORANGE.instance.installToken));
            }
            
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is encoded by StringUtil.encode and sent with a UTF-8 form content type.
            byte[] response = (byte[]) http.request(MORANGE.instance.connection.getServerAddress(),
                                                  loc,
                                                  "POST",
                                                  headers,
                                                  StringUtil.encode(b.toString()),
                                                  null);

            // Parse response
            int status = -1;
            String line;
            Tokenizer tktn = new Tokenizer(StringUtil.decode(response), "\r\n");
            while (tktn.hasMoreElements()) {
                line = tktn.nextToken();
                if (line.startsWith("r=")) {
                    status = Integer.parseInt(line.substring(2));
                }
                else
                if (line.startsWith("e=")) {
                    app.username = line.substring(2);
                }
                else
                if (line.startsWith("p=")) {
                    app.password = line.substring(2);
                }
            }

            BaseScreen.app.mainScreen.clearStatus();

            // Only status 0 saves the credentials and shows them; any other status ends quietly.
            switch (status) {
                case 0:
                    MORANGE.instance.username = app.username;
                    MORANGE.instance.password = app.password;
                    Settings.put("LAST_USER", MORANGE.instance.username);
                    Settings.put("UNREGISTERED_USERNAME", MORANGE.instance.username);
                    // The password is saved under "PASSWORD_" plus the username.
                    Settings.put(new StringBuffer().append("PASSWORD").append('_').append(MORANGE.instance.username).toString(), MORANGE.instance.password);
                    showCredentialsNotice();
                    break;

                default:
                    break;
            }
        }
        catch (Throwable e)
        {
            // Catches Throwable, so a bad r= number also ends here as a connection error.
            BaseScreen.app.mainScreen.clearStatus();
            app.errorHandler.report(e);
            IoUtil.showMessage(BaseScreen.app.mainScreen,
                     new StringBuffer().append(Strings.get("Unable to connect to server.")).append(" ")
                                       .append(Strings.get("Please check network connection."))
                                       .toString(),
                      true);
        }
    }
}
