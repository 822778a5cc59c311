package unnamed;

/**
 * A part an app extension adds to the login form.
 */
public abstract class LoginExtraItem extends BaseItem {

    /**
     * Subclasses pass the screen that owns the item.
     */
    protected LoginExtraItem(BaseScreen owner) {
        super(owner);
    }

    /** Joins the form before it is added to it. */
    public abstract void attach(BaseScreen form);
}
