/*
 * Login screen with username and password fields, an optional domain-suffix line, an optional
 * extension item and an auto-login checkbox. submitLogin checks the input, saves the LAST_USER and
 * DEFAULT_USER settings and stores the pair in pendingUser and pendingPassword. It then starts a
 * thread whose run method passes that pair to the app's login. On touch screens the commands are
 * buttons; otherwise they are menu commands.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class LoginForm extends BaseScreen implements Runnable
{
    private Command loginCommand, retrieveCommand;

    private CheckboxItem autoLoginCheck;
    private TextInputItem usernameField;
    private TextInputItem passwordField;
    
    private MORANGE app = MORANGE.instance;
    private String pendingUser, pendingPassword;

    public LoginForm(String username, String password)
    {
        super(Strings.get("Login"), null, false);

        // Input setup runs only if it is not ready yet.
        if (!InputSetup.isReady())
        {
            InputSetup.init();
        }

        // Priorities come from okCommand, so Login takes its place and Retrieve Password sorts
        // just after it.
        loginCommand = new ActionCommand("Login", 1, okCommand.getPriority());
        retrieveCommand = new ActionCommand("Retrieve Password", 1, okCommand.getPriority() + 1);

        // The wider of the two labels sets a shared label width, so both fields line up; it also
        // sets the suffix indent.
        int labelWidth = Math.max(font.stringWidth(Strings.get("Username")),
                                  font.stringWidth(Strings.get("Password")));

        // Falls back to the last user and strips the known suffixes. app.defaultUsername is used
        // only if nothing is left.
        username = (StringUtil.isEmpty(username) ? Settings.get("LAST_USER") : username);
        username = StringUtil.removeSuffix(username, Strings.defaultSuffix);
        username = StringUtil.removeSuffix(username, Strings.defaultSuffix);
        if (!StringUtil.isEmpty(app.domainSuffix)) {
            username = StringUtil.removeSuffix(username, app.domainSuffix);
        }
        
        if (StringUtil.isEmpty(username) && !StringUtil.isEmpty(app.defaultUsername)) {
            username = app.defaultUsername;
        }
        
        usernameField = new TextInputItem(this, Strings.get("Username"), null, username, 64, 524289, true, labelWidth);
        // The password length limit is 16 unless plain password input is on, in which case -1 is
        // passed.
        passwordField = new TextInputItem(this, Strings.get("Password"), null, password, MORANGE.instance.plainPasswordInput ? -1 : 16, 589824, true, labelWidth);
        autoLoginCheck = new CheckboxItem(this, Strings.get("Auto login for me"), true);

        addItem(usernameField);

        if (!StringUtil.isEmpty(app.domainSuffix) && app.showDomainSuffix) 
        {
            // Indents by 2 plus the label width in spaces. For example, a label width of 60 and a
            // space width of 4 give 17 spaces, putting the suffix under the field.
            addText(new StringBuffer().append(StringUtil.repeat(' ', 2 + labelWidth / font.charWidth(' '))).append(app.domainSuffix).toString());
        }
        
        addItem(passwordField);

        LoginExtraItem extraForm;
        if (MORANGE.extension != null && (extraForm = MORANGE.extension.createLoginItem()) != null)
        {
            extraForm.attach(this);
            appendBlankLine(); // Blank line
            addItem(extraForm);
        }
        appendBlankLine(); // Blank line
        addItem(autoLoginCheck);

        if (BaseItem.hasTouch)
        {
            addItem(new CommandItem(this, loginCommand, 3));
            // Retrieve Password is offered only when the static loginListener is set; buildMenu
            // applies the same check.
            if (loginListener != null)
            {
                addItem(new CommandItem(this, retrieveCommand, 3));
            }
        }
        else
        {
            setupCommands();
        }

        setFocus(usernameField);
    }
    
    // -----Login

    private boolean submitLogin()
    {
        // The username is lowercased before it is validated and saved.
        String username = usernameField.getText().toLowerCase();
        String password = passwordField.getText();
        
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password))
        {
            showAlert(Strings.get("Please input username and password."), 1);
            return false;
        }
        else
        if (!app.validateUsername || StringUtil.isEmpty(username) || StringUtil.isValidUsername(username))
        {
            username = MORANGE.normalizeUsername(username);
            Settings.put("LAST_USER", username);
            // With the box checked, the user becomes the default user; unchecked clears the
            // default to "".
            if (autoLoginCheck.checked)
            {
                Settings.put("DEFAULT_USER", username);
                MORANGE.instance.defaultUser = username;
            }
            else
            {
                Settings.put("DEFAULT_USER", "");
                MORANGE.instance.defaultUser = "";
            }
            // run reads these fields, so they must be set before the thread starts. The thread
            // keeps the login call off the event thread.
            pendingUser = username;
            pendingPassword = password;

            new Thread(this).start();

            return true;
        }
        else
        {
            showAlert(Strings.get("Illegal username."), 1);
            return false;
        }
    }

    // -----Menu / Events

    public final void buildMenu(Vector commands)
    {
        addMenuCommand(commands, loginCommand);
        if (loginListener != null) 
        {
            addMenuCommand(commands, retrieveCommand);
        }
    }

    public final boolean onCommand(Command command, Displayable d) 
    {
        if (command == loginCommand)
        {
            submitLogin();
        }
        if (command == retrieveCommand) 
        {
            if (loginListener != null)
            {
                loginListener.retrievePassword();
            }
            return true;
        }
        return false;
    }

    // -----Runnable

    public final void run()
    {
        // Shows the progress text before the blocking login call.
        setStatusText(new StringBuffer().append(Strings.get("Login in progress")).append("...").toString());
        app.login(pendingUser, pendingPassword, true);
    }

    /**
     * Static, so one listener is shared by every login form.
     */
    public static LoginListener loginListener;
}
